/*
 * EditText helpers that give the text as a non-null string and run a callback on the Done key.
 */
package fr.velnerel.kotlintools.ext

import android.view.inputmethod.EditorInfo
import android.widget.EditText

fun EditText.text(): String = text?.toString() ?: ""

fun EditText.onActionDone(callback: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            callback()
            // Returning true consumes Done; other actions return false so default handling
            // proceeds.
            true
        } else
            false
    }
}
