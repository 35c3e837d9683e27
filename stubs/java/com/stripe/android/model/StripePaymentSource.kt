/* Stand-in for Stripe's com.stripe.android.model.StripePaymentSource. */
package com.stripe.android.model

interface StripePaymentSource {
    val id: String?
}
