/*
 * Voucher error dialog showing the message passed in the ERROR_VOUCHER argument, or empty text
 * when none was given; OK only dismisses it.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

class DialogErrorVoucher : AbstractDialogSad() {

    override fun getTextValidate() = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        textView.text = arguments?.getString("ERROR_VOUCHER") ?: ""
    }

    override fun onClickValidate() {
        dismiss()
    }
}
