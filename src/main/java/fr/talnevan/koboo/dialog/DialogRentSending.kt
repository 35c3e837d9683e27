package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

/**
 * Shown while a rent is sent.
 */
class DialogRentSending : AbstractDialogLoading() {
    /**
     * Same title a container rent uses at a mixte site.
     */
    override fun getTextTitle() = getString(R.string.container_renting_bike)
}
