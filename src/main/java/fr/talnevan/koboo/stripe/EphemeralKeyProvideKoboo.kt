/*
 * Supplies Stripe with ephemeral keys fetched from the logged-in API for the requested API
 * version. Each request is added to the given CompositeDisposable so its owner can dispose it, and
 * it is retried on failure. On success the response is serialised to JSON with Gson and handed to
 * Stripe's listener, then to the optional progress listener.
 */
package fr.talnevan.koboo.stripe

import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener
import com.google.gson.Gson

import fr.talnevan.koboo.rest.KobooApiLogged
import fr.velnerel.rxtools.ext.fromIOToMain

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import timber.log.Timber

class EphemeralKeyProvideKoboo(
    val api: KobooApiLogged,
    val progressListener: ProgressListener?,
    val disposables: CompositeDisposable
) : EphemeralKeyProvider {

    override fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener) {
        disposables.add(
            api.getEphemeralKey(apiVersion)
                .fromIOToMain()
                .retryWhen { errors: Observable<Throwable> ->
                    // A failure is retried 3 times, a second apart; one that lasts reaches the
                    // error handler.
                    var retries = 0
                    errors.flatMap { th: Throwable ->
                        Timber.e("Error EphemeralKeyProvideKoboo ${th.message}")
                        // The counter is compared before it grows, so failures 1 to 3 wait and
                        // resubscribe and the fourth passes its error on.
                        if (retries++ < 3) Observable.timer(1, TimeUnit.SECONDS) else Observable.error<Long>(th)
                    }
                }
                .subscribe({ s ->
                    val key = Gson().toJson(s)
                    // Stripe receives the response's JSON as the key; the progress listener is
                    // told only afterwards.
                    keyUpdateListener.onKeyUpdate(key)
                    progressListener?.onStringResponseSuccess(key)
                }, { error: Throwable ->
                    progressListener?.onStringResponseError(error.message ?: "")
                })
        )
    }

    /**
     * Optional observer of key requests: success receives the same JSON key Stripe got, error
     * receives the failure message.
     */
    interface ProgressListener {
        fun onStringResponseSuccess(string: String)
        fun onStringResponseError(string: String)
    }
}
