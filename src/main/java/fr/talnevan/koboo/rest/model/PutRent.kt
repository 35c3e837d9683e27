/*
 * Pairs an integer rent state with optional free-text user feedback.
 */
package fr.talnevan.koboo.rest.model

data class PutRent(
    val rent_state: Int,
    val user_feedback: String?
)
