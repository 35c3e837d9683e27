/* Stand-in for Stripe's com.stripe.android.PaymentConfiguration: the stand-in needs no publishable key. */
package com.stripe.android;

import android.content.Context;

public class PaymentConfiguration {
    public static void init(Context context, String publishableKey) {
    }
}
