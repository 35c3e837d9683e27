/* Stand-in for Stripe's com.stripe.android.PaymentIntentResult: outcome 1 is succeeded, 2 failed. */
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent, val outcome: Int)
