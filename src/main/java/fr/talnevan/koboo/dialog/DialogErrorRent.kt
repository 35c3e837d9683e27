/*
 * Reports an error raised while sending a rent, showing the error text that getDialog stores in
 * the arguments. The button asks for a resend through a shared event flag.
 */
package fr.talnevan.koboo.dialog

import android.os.Bundle
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/**
 * Dialog indiquant que l'envoie de la locatoin ne s'est pas déroulé comme prévu
 */
class DialogErrorRent: AbstractDialogSad() {

    companion object {
        private const val KEY_ERROR = "KEY_ERROR"
        fun getDialog(error: String): DialogErrorRent {
            return DialogErrorRent().apply {
                arguments = Bundle().apply {
                    putString(KEY_ERROR, error)
                }
            }
        }
    }

    override fun initTextContent(textView: TextView) {
        val error = arguments?.getString(KEY_ERROR) ?: ""
        textView.setText(getString(R.string.rent_sending_error, error))
    }

    override fun getTextValidate(): String {
        return getString(R.string.rent_sending_retry)
    }

    override fun onClickValidate() {
        // This is the same flag the timeout dialog sets, so both lead to the same resend path.
        Events.eventRetrySendRent.set(true)
        dismiss()
    }
}
