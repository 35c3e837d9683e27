/*
 * Tells the user the padlock was already unlocked. It fills the same AbstractDialogHappy hooks as
 * DialogPadLockUnlock and differs only in the message string.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogPadlockAlreadyUnlock : AbstractDialogHappy() {

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        val text: String = getString(R.string.my_rent_padlock_already_unlock)
        textView.text =
            SpanTextUtils.getSpanForTextAndColor(text, ContextCompat.getColor(requireActivity(), R.color.koboo_primary))
    }

    /**
     * Validating only closes the dialog and triggers no further action.
     */
    override fun onClickValidate() = dismiss()

}
