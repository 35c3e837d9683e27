/*
 * Wraps subscribeOn and observeOn for Single: the from* functions pick where subscription and
 * upstream work run, and the to* functions pick where the success value or error is delivered.
 */
package fr.velnerel.rxtools.ext

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Extensions of [Single]
 */

fun <T : Any> Single<T>.fromComputation(): Single<T> = this.subscribeOn(Schedulers.computation())

fun <T : Any> Single<T>.toComputation(): Single<T> = this.observeOn(Schedulers.computation())

fun <T : Any> Single<T>.fromIO(): Single<T> = this.subscribeOn(Schedulers.io())

fun <T : Any> Single<T>.toIO(): Single<T> = this.observeOn(Schedulers.io())

fun <T : Any> Single<T>.toMainThread(): Single<T> = this.observeOn(AndroidSchedulers.mainThread())

/**
 * The value is produced on an IO thread and handed to subscribers on the Android main thread.
 */
fun <T : Any> Single<T>.fromIOToMain(): Single<T> = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
