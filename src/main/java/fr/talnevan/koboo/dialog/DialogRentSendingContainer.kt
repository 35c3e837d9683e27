package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

/**
 * Shown while a rent is sent at a container site, or at a mixte site once the padlock is open
 * (argument KEY_IS_MIXTE).
 */
class DialogRentSendingContainer : AbstractDialogLoading() {
    /**
     * A missing argument counts as not mixte.
     */
    override fun getTextTitle() = getString(if (arguments?.getBoolean("KEY_IS_MIXTE") == true) R.string.container_renting_bike else R.string.rent_sending_container)
}
