package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

/**
 * Shown while the rented bike is waited for out of its container.
 */
class DialogWaitGetBike : AbstractDialogLoading() {
    /**
     * Only the title differs from the shared loading dialog.
     */
    override fun getTextTitle() = getString(R.string.rent_wait_get_bike)
}
