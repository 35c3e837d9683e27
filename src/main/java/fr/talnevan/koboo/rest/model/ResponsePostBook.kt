/*
 * Holds a Book together with a client_secret string as one value.
 */
package fr.talnevan.koboo.rest.model

data class ResponsePostBook(
    val book: Book,
    val client_secret: String
)
