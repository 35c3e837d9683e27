/* Stand-in for Stripe's com.stripe.android.model.ConfirmPaymentIntentParams (the stand-in's payment answers from its test switch alone). */
package com.stripe.android.model;

public class ConfirmPaymentIntentParams {
    /**
     * All three arguments are ignored, unlike Stripe's, which keeps them for the confirm call.
     */
    public static ConfirmPaymentIntentParams createWithSourceId(String sourceId, String clientSecret, String returnUrl) {
        return new ConfirmPaymentIntentParams();
    }
}
