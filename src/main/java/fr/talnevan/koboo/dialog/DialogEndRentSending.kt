package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

/**
 * Dialog pour indiquer que nous sommes en cours de terminaison de location
 */
class DialogEndRentSending: AbstractDialogLoading() {
    /**
     * Title shown by the loading dialog while the end of the rent is sent.
     */
    override fun getTextTitle(): String {
        return getString(R.string.my_rent_sending_end_rent)
    }
}
