/*
 * Forwards Timber logs to Firebase Crashlytics: each message at INFO or above goes to the
 * Crashlytics log, and throwables on WARN or ERROR calls are also recorded as exceptions.
 */
package fr.talnevan.koboo.log

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * A tree which logs important information for crash reporting.
 */
class CrashReportingTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        if (priority == Log.VERBOSE || priority == Log.DEBUG) {
            return
        }

        FirebaseCrashlytics.getInstance().log(message)

        // A throwable at INFO or ASSERT priority is not recorded; only its message reaches
        // Crashlytics.
        if (t != null) {
            when (priority) {
                Log.WARN -> {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
                Log.ERROR -> {
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            }
        }
    }
}
