/*
 * Holds a person's names, phone, city and a numeric start date; only firstname may be null.
 */
package fr.talnevan.koboo.rest.model

data class PostWaitingUser(
    val lastname: String,
    val firstname: String?,
    val phone: String,
    val start_date: Long,
    val city: String
)
