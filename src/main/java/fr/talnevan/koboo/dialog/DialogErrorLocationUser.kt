package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/**
 * Pop in information for wrong location information, it can't start calculating distance betwen the bike and the user on a EndRent.
 */
class DialogErrorLocationUser : AbstractDialogSad() {
    override fun getTextValidate(): String {
        return getString(R.string.generic_validate)
    }

    /**
     * Asks the user to enable GPS, needed to compute bike-to-user distance.
     */
    override fun initTextContent(textView: TextView) {
        textView.setText(R.string.my_rent_enable_gps_error)
    }

    /**
     * Sets the location-error flag so the caller can react once the user acknowledges, then
     * closes.
     */
    override fun onClickValidate() {
        Events.eventErrorLocationValidate.set(true)
        dismiss()
    }

}
