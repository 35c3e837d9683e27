/*
 * Callback contract for request outcomes; only onError must be implemented.
 */
package fr.talnevan.koboo.rest

import retrofit2.adapter.rxjava2.Result

interface NetworkRequestCallback<T> {
    fun onSuccess() {}
    fun onSuccess(t: T) {}
    fun onError(result: Result<T>)
}
