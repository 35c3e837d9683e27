/* Stand-in for Reprint's com.github.ajalt.reprint.core.Reprint (not served): answers from Android's FingerprintManager. */
package com.github.ajalt.reprint.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class Reprint {
    private static FingerprintManager manager;

    public static void initialize(Context context) {
        manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public static boolean hasFingerprintRegistered() {
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static void authenticate(CancellationSignal cancel, FingerprintManager.AuthenticationCallback callback) {
        manager.authenticate(null, cancel, 0, callback, null);
    }
}
