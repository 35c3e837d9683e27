/* Stand-in for Stripe's com.stripe.android.model.SourceParams (what a card source is made from). */
package com.stripe.android.model

class SourceParams private constructor(val cardParams: CardParams) {
    companion object {
        @JvmStatic
        fun createCardParams(cardParams: CardParams) = SourceParams(cardParams)
    }
}
