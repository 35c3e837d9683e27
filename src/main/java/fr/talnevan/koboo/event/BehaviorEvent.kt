/*
 * Wraps an RxJava BehaviorSubject so each new subscriber to obs first receives the latest value
 * set, or the default if nothing has been set yet. In edit mode no subject is created, so set and
 * obs then throw on their !! check.
 */
package fr.talnevan.koboo.event

import io.reactivex.subjects.BehaviorSubject

open class BehaviorEvent<T>(
    defaultValue: T? = null,
    isInEditMode: Boolean = false
) {
    private var subject: BehaviorSubject<T>? = null

    init {
        if (!isInEditMode) {
            // With a null default the subject starts empty, and subscribers get nothing until the
            // first set.
            subject = if (defaultValue != null) {
                BehaviorSubject.createDefault(defaultValue)
            } else {
                BehaviorSubject.create()
            }
        }
    }

    fun set(t: T) {
        subject!!.onNext(t)
    }

    val obs: BehaviorSubject<T>
        get() = subject!!
}
