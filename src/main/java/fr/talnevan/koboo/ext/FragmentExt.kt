/*
 * Starts activity T from a fragment, optionally passing extras, and when clearTask is set, makes
 * it the root of a fresh task.
 */
package fr.talnevan.koboo.ext

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

inline fun <reified T : Activity> Fragment.startActivity(bundle: Bundle? = null, clearTask: Boolean = false) {
    val intent = with(Intent(context, T::class.java)) {
        // CLEAR_TASK only takes effect when combined with NEW_TASK.
        if (clearTask) setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        bundle?.let { extras ->
            putExtras(extras)
        }
        this
    }
    startActivity(intent)
}
