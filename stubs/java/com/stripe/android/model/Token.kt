/* Stand-in for Stripe's com.stripe.android.model.Token (a card token made by the Stripe stand-in). */
package com.stripe.android.model

class Token(val id: String)
