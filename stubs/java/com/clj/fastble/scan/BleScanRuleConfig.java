/* Stand-in for FastBle's BleScanRuleConfig and its Builder (com.clj.fastble.scan). */
package com.clj.fastble.scan;

import java.util.UUID;

public class BleScanRuleConfig {
    public final UUID[] serviceUuids;
    public final long scanTimeOut;

    BleScanRuleConfig(UUID[] serviceUuids, long scanTimeOut) {
        this.serviceUuids = serviceUuids;
        this.scanTimeOut = scanTimeOut;
    }

    public static class Builder {
        private UUID[] serviceUuids = new UUID[0];
        private long scanTimeOut = 10000;

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public Builder setServiceUuids(UUID[] serviceUuids) {
            this.serviceUuids = serviceUuids;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(serviceUuids, scanTimeOut);
        }
    }
}
