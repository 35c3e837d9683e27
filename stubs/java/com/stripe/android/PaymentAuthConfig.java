/* Stand-in for Stripe's com.stripe.android.PaymentAuthConfig: the 3D Secure screens' settings, which the stand-in (no 3D Secure) builds and ignores. */
package com.stripe.android;

import android.app.Activity;

public class PaymentAuthConfig {

    public static void init(PaymentAuthConfig config) {
    }

    public static class Builder {
        public Builder set3ds2Config(Stripe3ds2Config config) {
            return this;
        }

        public PaymentAuthConfig build() {
            return new PaymentAuthConfig();
        }
    }

    public static class Stripe3ds2Config {
        public static class Builder {
            public Builder setTimeout(int timeout) {
                return this;
            }

            public Builder setUiCustomization(Stripe3ds2UiCustomization uiCustomization) {
                return this;
            }

            public Stripe3ds2Config build() {
                return new Stripe3ds2Config();
            }
        }
    }

    public static class Stripe3ds2UiCustomization {
        public static class Builder {
            public static Builder createWithAppTheme(Activity activity) {
                return new Builder();
            }

            public Stripe3ds2UiCustomization build() {
                return new Stripe3ds2UiCustomization();
            }
        }
    }
}
