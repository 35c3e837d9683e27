/*
 * Sad dialog that shows the rent_bike_cancelling_error_text in the primary colour with an OK
 * button.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogCancelRentError : AbstractDialogSad() {

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        val text = getString(R.string.rent_bike_cancelling_error_text)
        val color = ContextCompat.getColor(requireActivity(), R.color.koboo_primary)

        textView.text = SpanTextUtils.getSpanForTextAndColor(text, color)
    }

    /**
     * Unlike the other sad dialogs, OK only dismisses and does not set the close flag. Only the
     * close icon sets it.
     */
    override fun onClickValidate() {
        dismiss()
    }
}
