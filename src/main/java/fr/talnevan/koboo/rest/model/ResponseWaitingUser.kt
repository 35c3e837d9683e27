/*
 * Holds one waiting user's id, names, phone and Long start_date; only firstname may be null.
 */
package fr.talnevan.koboo.rest.model

data class ResponseWaitingUser(
    val id: String,
    val lastname: String,
    val firstname: String?,
    val phone: String,
    val start_date: Long
)
