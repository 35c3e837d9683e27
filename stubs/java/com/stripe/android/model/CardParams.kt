/* Stand-in for Stripe's com.stripe.android.model.CardParams (the card fields a token or source is made from). */
package com.stripe.android.model

/**
 * name is dropped, not kept as a field; Stripe's CardParams keeps it.
 */
class CardParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String? = null,
    name: String? = null
)
