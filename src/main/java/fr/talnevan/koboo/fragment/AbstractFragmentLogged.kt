/*
 * Runs network queries that need a signed-in user. startQueryLogged wraps startQuery's callback,
 * passing successes and non-auth errors straight to the caller. On HTTP 401 or 403 it forces a
 * fresh ID token and reruns the query. When no token can be had, it stores a retry in callback and
 * opens the login activity for a result. onActivityResult runs that stored retry only when login
 * returns RESULT_OK.
 */
package fr.talnevan.koboo.fragment

import android.app.Activity
import android.content.Intent

import com.github.salomonbrys.kodein.instance
import com.google.firebase.auth.FirebaseAuth

import fr.talnevan.koboo.activity.ActivityLogin
import fr.talnevan.koboo.rest.KobooApiLogged
import fr.talnevan.koboo.rest.NetworkRequestCallback

import io.reactivex.Observable

import java.net.HttpURLConnection

import retrofit2.adapter.rxjava2.Result

import timber.log.Timber

abstract class AbstractFragmentLogged : AbstractFragmentNetwork() {

    companion object {
        /**
         * 0xFFFF is 65535, the largest value that fits in the lower 16 bits a fragment request
         * code may use.
         */
        const val REQUEST_LOGIN = 0xFFFF
    }

    /**
     * Resolved from kodeinInjector, so it can be read only after AbstractFragment.onAttach has
     * injected it.
     */
    protected val authFirebase by kodeinInjector.instance<FirebaseAuth>()

    protected val kobooApiLogged by kodeinInjector.instance<KobooApiLogged>()

    /**
     * Holds the single pending retry; each new auth failure replaces it, so only the latest query
     * is retried after login.
     */
    protected var callback: (() -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                callback?.invoke()
            } else {
                // On a cancelled login the stored retry is not run and requestCallback receives no
                // outcome.
                Timber.e("didn't logged")
            }
        }
    }

    fun <T : Any> startQueryLogged(query: Observable<Result<T>>, requestCallback: NetworkRequestCallback<T>) {
        startQuery(query, object : NetworkRequestCallback<T> {
            override fun onSuccess() {
                requestCallback.onSuccess()
            }

            override fun onSuccess(result: T) {
                requestCallback.onSuccess(result)
            }

            override fun onError(result: Result<T>) {
                // A null response means the call failed before any HTTP reply, such as an I/O
                // error, so there is no status code to check.
                if (result.response() != null) {
                    when (result.response()?.code()) {
                        HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN -> {
                            // Refresh the token and retry, or ask the user to log in again; with
                            // no user signed in, the login screen is shown at once.
                            authFirebase.currentUser?.getIdToken(true)?.addOnCompleteListener {
                                if (it.isSuccessful) {
                                    // Retries with plain startQuery, so a second 401 or 403 goes
                                    // straight to requestCallback.onError rather than looping.
                                    startQuery(query, requestCallback)
                                } else {
                                    authFirebase.signOut()
                                    // This retry goes through startQueryLogged again, so an auth
                                    // failure after login can still lead back here.
                                    callback = {
                                        startQueryLogged(query, requestCallback)
                                    }
                                    startLoginScreen()
                                }
                            } ?: run {
                                callback = {
                                    startQueryLogged(query, requestCallback)
                                }
                                startLoginScreen()
                            }
                        }
                        else -> {
                            requestCallback.onError(result)
                        }
                    }
                } else {
                    requestCallback.onError(result)
                }
            }
        })
    }

    internal fun startLoginScreen() {
        Timber.e("need to show login screen")
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // with REQUEST_LOGIN.
        startActivityForResult(
            Intent(context, ActivityLogin::class.java),
            REQUEST_LOGIN
        )
    }
}
