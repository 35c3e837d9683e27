/*
 * Bundles a payment token, bike and book ids, and an optional voucher; use_slots defaults to true.
 */
package fr.talnevan.koboo.rest.model

data class PostRent(
    val stripe_token: String,
    val bike_id: String,
    val book_id: String,
    val voucher_id: String?,
    val use_slots: Boolean = true
)
