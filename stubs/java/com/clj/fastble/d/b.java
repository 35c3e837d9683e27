/* Stand-in for FastBle's BleScanRuleConfig and its Builder (com.clj.fastble, under the obfuscated names the weldator SDK calls). */
package com.clj.fastble.d;

import java.util.UUID;

public class b {
    public final UUID[] serviceUuids;
    public final long scanTimeOut;

    b(UUID[] serviceUuids, long scanTimeOut) {
        this.serviceUuids = serviceUuids;
        this.scanTimeOut = scanTimeOut;
    }

    public static class a {
        private UUID[] serviceUuids = new UUID[0];
        private long scanTimeOut = 10000;

        public a a(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public a a(UUID[] serviceUuids) {
            this.serviceUuids = serviceUuids;
            return this;
        }

        public b a() {
            return new b(serviceUuids, scanTimeOut);
        }
    }
}
