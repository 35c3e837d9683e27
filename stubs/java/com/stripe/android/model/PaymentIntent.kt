/* Stand-in for Stripe's com.stripe.android.model.PaymentIntent: a confirmed payment, with the error that refused it. */
package com.stripe.android.model

class PaymentIntent(val lastPaymentError: Error?) {

    class Error(
        val charge: String?,
        val code: String?,
        val declineCode: String?,
        val docUrl: String?,
        val message: String?,
        val param: String?,
        val type: Type?
    ) {
        enum class Type {
            ApiConnectionError,
            ApiError,
            AuthenticationError,
            CardError,
            IdempotencyError,
            InvalidRequestError,
            RateLimitError
        }
    }
}
