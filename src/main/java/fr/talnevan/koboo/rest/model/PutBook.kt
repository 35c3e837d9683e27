/*
 * Carries a single integer bike count, with no range check here.
 */
package fr.talnevan.koboo.rest.model

data class PutBook(
    val nb_bikes: Int
)
