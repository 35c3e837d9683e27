/*
 * Gives child and adult bike counts for one day, stored as a Long.
 */
package fr.talnevan.koboo.rest.model

data class ResponseBookableBookNbBikesAvailable (
    val day: Long,
    val nb_children_bikes: Int,
    val nb_adult_bikes: Int
)
