package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

/**
 * Dialogue informatif indiquant pourquoi le retour de la location sur place n'a pas fonctionné
 */
class DialogErrorEndRentReturnSite: AbstractDialogSad() {

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    /**
     * Nothing is retried; the user just acknowledges.
     */
    override fun onClickValidate() {
        dismiss()
    }

    /**
     * Explains why returning the rent on site was refused; the button only closes.
     */
    override fun initTextContent(textView: TextView) {
        textView.setText(getString(R.string.my_rent_end_rent_can_t_return_on_site))
    }
}
