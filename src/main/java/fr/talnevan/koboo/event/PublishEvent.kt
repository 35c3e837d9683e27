/*
 * Wraps an RxJava PublishSubject. set pushes a value only to observers currently subscribed to
 * obs, and nothing is kept for later ones. In edit mode no subject is created, and both members
 * then throw on their !! check.
 */
package fr.talnevan.koboo.event

import io.reactivex.subjects.PublishSubject

open class PublishEvent<T>(
    isInEditMode: Boolean = false
) {
    private var subject: PublishSubject<T>? = null

    init {
        if (!isInEditMode) {
            subject = PublishSubject.create()
        }
    }

    fun set(t: T) {
        subject!!.onNext(t)
    }

    val obs: PublishSubject<T>
        get() = subject!!
}
