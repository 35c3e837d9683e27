package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

/**
 * Kind of alert used to warn the user that there are not enough bikes for the book.
 */
class DialogErrorNotEnoughBike: AbstractDialogSad() {

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    /**
     * Not-enough-bikes text for the booking, spanned with the primary colour.
     */
    override fun initTextContent(textView: TextView) {
        val textContent = SpanTextUtils.getSpanForTextAndColor(getString(R.string.summary_bike_number_book_error), ContextCompat.getColor(
            requireActivity(), R.color.koboo_primary
        ))
        textView.setText(textContent)
    }

    /**
     * Only closes; the user must change the booking themselves.
     */
    override fun onClickValidate() {
        dismiss()
    }
}
