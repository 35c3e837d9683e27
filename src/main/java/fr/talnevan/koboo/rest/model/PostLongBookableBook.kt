/*
 * Names a site, date, duration id and payment and electric flags.
 */
package fr.talnevan.koboo.rest.model

data class PostLongBookableBook(
    val site_id: String,
    val date: Long,
    val long_location_duration_id: String,
    val is_paid_monthly: Boolean,
    var stripe_token: String,
    val is_electric: Boolean,
)
