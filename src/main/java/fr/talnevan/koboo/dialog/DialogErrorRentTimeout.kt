package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/**
 * Dialog indiquant qu'un timeout est survenu lors de l'envoie de la location
 */
class DialogErrorRentTimeout: AbstractDialogSad() {

    /**
     * Timeout on the rent request; the button offers a retry.
     */
    override fun initTextContent(textView: TextView) {
        textView.setText(getString(R.string.rent_bike_timeout))
    }

    override fun getTextValidate(): String {
        return getString(R.string.rent_sending_retry)
    }

    /**
     * Shares the rent retry flag with DialogErrorRent, so both lead to the same resend.
     */
    override fun onClickValidate() {
        Events.eventRetrySendRent.set(true)
        dismiss()
    }
}
