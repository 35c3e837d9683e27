package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

/**
 * Dialog pour indiquer que la terminaison de location a été correctement envoyée au serveur
 */
class DialogEndRentSuccess: AbstractDialogHappy() {

    /**
     * Success message after the end of rent reached the server.
     */
    override fun initTextContent(textView: TextView) {
        textView.setText(R.string.my_rent_sending_end_success)
    }

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    /**
     * Only closes the dialog; no follow-up event is raised.
     */
    override fun onClickValidate() {
        dismiss()
    }
}
