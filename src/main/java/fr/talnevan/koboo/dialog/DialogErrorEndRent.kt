/*
 * Reports an error raised while ending a rent, showing the error text that getDialog stores in the
 * arguments. The button retries by setting a shared event flag and then closing.
 */
package fr.talnevan.koboo.dialog

import android.os.Bundle
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/**
 * Dialog pour indiquer qu'un soucis est survenu lors de la terminaison de location
 */
class DialogErrorEndRent: AbstractDialogSad() {

    companion object {
        private const val KEY_ERROR = "KEY_ERROR"
        fun getDialog(error : String): DialogErrorEndRent {
            return DialogErrorEndRent().apply {
                arguments = Bundle().apply {
                    putString(KEY_ERROR, error)
                }
            }
        }
    }

    override fun initTextContent(textView: TextView) {
        // A dialog built without getDialog shows the message with an empty error.
        val error = arguments?.getString(KEY_ERROR) ?: ""
        textView.setText(getString(R.string.my_rent_sending_end_error, error))
    }

    override fun getTextValidate(): String {
        return getString(R.string.rent_sending_retry)
    }

    override fun onClickValidate() {
        // The flag is set before dismiss, so whatever watches eventRetrySendEndRent resends the
        // end of rent.
        Events.eventRetrySendEndRent.set(true)
        dismiss()
    }
}
