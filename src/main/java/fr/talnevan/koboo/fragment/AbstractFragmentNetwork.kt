/*
 * Base for fragments that call the network. It injects the Koboo and OpenExplore API clients and
 * runs Retrofit Result observables, delivering each outcome on the main thread. Each outcome goes
 * to a NetworkRequestCallback, and getError turns an error response into text.
 */
package fr.talnevan.koboo.fragment

import com.github.salomonbrys.kodein.instance
import com.google.gson.GsonBuilder

import fr.talnevan.koboo.rest.KobooApi
import fr.talnevan.koboo.rest.NetworkRequestCallback
import fr.talnevan.koboo.rest.OpenExploreApi
import fr.talnevan.koboo.rest.model.ErrorResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

import okhttp3.ResponseBody

import retrofit2.adapter.rxjava2.Result

import timber.log.Timber

abstract class AbstractFragmentNetwork : AbstractFragment() {

    protected val kobooApi by kodeinInjector.instance<KobooApi>()

    protected val openExploreApi by kodeinInjector.instance<OpenExploreApi>()


    protected open fun <T> startQuery(query: Observable<Result<T>>, requestCallback: NetworkRequestCallback<T>) {
        // defer waits for subscription before using the query, and with no subscribeOn here the
        // work runs on whatever scheduler the query already sets.
        Observable.defer {
            query
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer { result ->
            if (isAlive) {
                if (!result.isError && result.response()?.isSuccessful == true) {
                    Timber.d("Query success")
                    // A success with an empty body calls the no-argument onSuccess.
                    if (result.response()?.body() != null) {
                        requestCallback.onSuccess(result.response()!!.body()!!)
                    } else {
                        requestCallback.onSuccess()
                    }
                } else {
                    result.error()?.run { Timber.e(this, "error start query") }
                    requestCallback.onError(result)
                }
            }
        }, Consumer {
            // Errors from the stream itself are only logged and never reach the callback.
            Timber.e(it)
        }).addTo(oneTimeDisposable)
    }

    protected fun getError(result: Result<out ResponseBody?>): String {
        result.error()?.run { Timber.e(this) }

        var errorMsg: String? = ""
        var json: ErrorResponse?
        try {
            // The error body is parsed as an ErrorResponse, and any parsing failure leaves the
            // message empty.
            json = GsonBuilder().create().fromJson(result.response()?.errorBody()?.string(), ErrorResponse::class.java)
            errorMsg = json?.message
            if (errorMsg == null) {
                errorMsg = ""
            }
        } catch (e: Exception) {
            // Do nothing
        }

        // A "Bad email" message with code 400 gives "Bad email (400)", and a failure with no
        // response gives " ()".
        return String.Companion.format("%s (%s)", errorMsg, result.response()?.code()?.toString() ?: "")
    }

}
