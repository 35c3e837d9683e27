/*
 * Wraps subscribeOn and observeOn for Completable: the from* functions choose the scheduler where
 * subscription and upstream work run, and the to* functions choose where completion or error is
 * delivered downstream.
 */
package fr.velnerel.rxtools.ext

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Extensions of [Completable] without generics.
 */

fun Completable.fromComputation(): Completable = this.subscribeOn(Schedulers.computation())

fun Completable.toComputation(): Completable = this.observeOn(Schedulers.computation())

fun Completable.fromIO(): Completable = this.subscribeOn(Schedulers.io())

fun Completable.toIO(): Completable = this.observeOn(Schedulers.io())

fun Completable.toMainThread(): Completable = this.observeOn(AndroidSchedulers.mainThread())

/**
 * Upstream work starts on an IO thread, and completion or error then reaches subscribers on the
 * Android main thread.
 */
fun Completable.fromIOToMain(): Completable = this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
