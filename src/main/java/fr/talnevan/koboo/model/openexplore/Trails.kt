/*
 * Wraps a plain list of Trail objects in one value.
 */
package fr.talnevan.koboo.model.openexplore

data class Trails(
    val trails : List<Trail>
)
