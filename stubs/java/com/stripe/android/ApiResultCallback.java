/* Stand-in for Stripe's com.stripe.android.ApiResultCallback (billing service). */
package com.stripe.android;

public interface ApiResultCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
