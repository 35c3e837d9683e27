/* Stand-in for Reprint's com.github.ajalt.reprint.rxjava2.RxReprint (not served): a fingerprint scan as a Flowable. */
package com.github.ajalt.reprint.rxjava2;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import com.github.ajalt.reprint.core.AuthenticationResult;
import com.github.ajalt.reprint.core.AuthenticationResult.Status;
import com.github.ajalt.reprint.core.Reprint;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class RxReprint {
    public static Flowable<AuthenticationResult> authenticate() {
        return Flowable.create(emitter -> {
            CancellationSignal cancel = new CancellationSignal();
            emitter.setCancellable(cancel::cancel);
            Reprint.authenticate(cancel, new FingerprintManager.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    emitter.onNext(new AuthenticationResult(Status.SUCCESS));
                    emitter.onComplete();
                }

                @Override
                public void onAuthenticationFailed() {
                    emitter.onNext(new AuthenticationResult(Status.NONFATAL_FAILURE));
                }

                @Override
                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                    emitter.onNext(new AuthenticationResult(Status.NONFATAL_FAILURE));
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    emitter.onNext(new AuthenticationResult(Status.FATAL_FAILURE));
                    emitter.onComplete();
                }
            });
        }, BackpressureStrategy.LATEST);
    }
}
