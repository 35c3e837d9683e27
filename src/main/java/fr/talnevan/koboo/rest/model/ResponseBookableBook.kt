/*
 * Pairs a BookableBook with a client secret string, both non-null.
 */
package fr.talnevan.koboo.rest.model

import fr.talnevan.koboo.model.BookableBook

data class ResponseBookableBook (
    val book: BookableBook,
    val client_secret: String
)
