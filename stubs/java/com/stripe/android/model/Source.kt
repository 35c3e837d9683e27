/* Stand-in for Stripe's com.stripe.android.model.Source (a card source made by the Stripe stand-in). */
package com.stripe.android.model

class Source(override val id: String, val card: PaymentMethod.Card) : StripePaymentSource
