/*
 * Warns that the booking failed, with a single OK button that only closes the dialog.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

/**
 * Kind of alert used to warn the user that the booking failed.
 */
class DialogErrorBook: AbstractDialogSad() {

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    override fun initTextContent(textView: TextView) {
        // The message is coloured with the app's primary colour through SpanTextUtils, and that
        // needs an attached activity.
        val textContent = SpanTextUtils.getSpanForTextAndColor(getString(R.string.summary_book_error), ContextCompat.getColor(
            requireActivity(), R.color.koboo_primary
        ))
        textView.setText(textContent)
    }

    override fun onClickValidate() {
        dismiss()
    }
}
