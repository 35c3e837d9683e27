/* Stand-in for Stripe's com.stripe.android.StripeError: the stand-in reports its errors by code and message only, so none is ever made. */
package com.stripe.android;

public class StripeError {
    private StripeError() {
    }
}
