/*
 * Error dialog for a failed padlock unlock with a single OK button, which runs the close handler
 * before dismissing the dialog.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

class DialogErrorUnlock : AbstractDialogSad() {

    override fun getTextValidate() = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        textView.text = getString(R.string.my_rent_padlock_unlock_error)
    }

    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }
}
