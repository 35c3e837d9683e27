/*
 * Repeats Book's fields and adds site, user, Long date and end_date, and a nested
 * RentDurationResponse.
 */
package fr.talnevan.koboo.rest.model

data class LongBook(
    val site_id: String,
    val id: String,
    val stripe_token: String?,
    val nb_bikes: Int,
    val nb_rents_finished: Int,
    val date: Long,
    val nb_adult_bikes: Int,
    val nb_children_bikes: Int?,
    val user_id: String,
    val end_date: Long,
    val long_location_duration: RentDurationResponse,
)
