/* Stand-in for GCM's com.google.android.gms.gcm.OneoffTask (not served); there is no scheduler here, so the window, network and charging terms are not kept. */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class OneoffTask extends Task {
    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.extras);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        /**
         * Builds even without a tag or service, where GCM's build() throws.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
