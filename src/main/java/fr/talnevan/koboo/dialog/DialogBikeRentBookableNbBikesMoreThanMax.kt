/*
 * Sad dialog that shows the seasonnalrent_too_much_nb_bikes_error text as plain text. OK sets the
 * close flag and dismisses.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

class DialogBikeRentBookableNbBikesMoreThanMax : AbstractDialogSad() {

    override fun initTextContent(textView: TextView) {
        textView.text = getString(R.string.seasonnalrent_too_much_nb_bikes_error)
    }

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }
}
