/*
 * Holds a bike id and a book id, with no payment or voucher fields.
 */
package fr.talnevan.koboo.rest.model

data class PostLongDurationRent(
    val bike_id: String,
    val book_id: String
)
