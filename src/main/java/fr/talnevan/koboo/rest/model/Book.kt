/*
 * Carries a book id, optional stripe token, and two non-null integer counts.
 */
package fr.talnevan.koboo.rest.model

data class Book (
    val id: String,
    val stripe_token: String?,
    val nb_bikes: Int,
    val nb_rents_finished: Int
)
