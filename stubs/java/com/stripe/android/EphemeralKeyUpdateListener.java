/* Stand-in for Stripe's com.stripe.android.EphemeralKeyUpdateListener (takes the key the app fetched). */
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);
}
