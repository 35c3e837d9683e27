/*
 * Padlock-unlock error dialog that offers a retry: its button sets the shared retry-unlock event
 * to true and dismisses, so whatever observes that event performs the retry.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

class DialogErrorUnlockRetry : AbstractDialogSad() {

    override fun getTextValidate() = getString(R.string.rent_sending_retry)

    override fun initTextContent(textView: TextView) {
        textView.text = getString(R.string.my_rent_padlock_unlock_error)
    }

    override fun onClickValidate() {
        Events.eventRetryUnlock.set(true)
        dismiss()
    }

}
