/*
 * Warns that the bike status could not be fetched in time, with an OK button that only closes the
 * dialog.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

/**
 * Kind of alert used to warn the user that can't update his book.
 */
class DialogErrorGetBikeStatus: AbstractDialogSad() {

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    override fun initTextContent(textView: TextView) {
        // The text is coloured with the primary colour, and requireActivity needs the fragment to
        // be attached when this runs.
        SpanTextUtils.getSpanForTextAndColor(
            getString(R.string.rent_error_timeout_status_bike),
            ContextCompat.getColor(requireActivity(), R.color.koboo_primary)
        ).also {
            textView.setText(it)
        }
    }

    override fun onClickValidate() {
        dismiss()
    }
}
