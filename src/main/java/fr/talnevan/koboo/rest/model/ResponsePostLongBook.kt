/*
 * Pairs a LongBook with a client_secret string in a single data value.
 */
package fr.talnevan.koboo.rest.model

data class ResponsePostLongBook(
    val book: LongBook,
    val client_secret: String
)
