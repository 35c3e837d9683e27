/* Stand-in for Stripe's com.stripe.android.model.PaymentMethod (a card kept for a customer by the CustomerSession stand-in). */
package com.stripe.android.model

class PaymentMethod(val id: String?, val card: Card?) {

    enum class Type(val code: String) {
        Card("card")
    }

    class Card(val brand: CardBrand, val last4: String)
}
