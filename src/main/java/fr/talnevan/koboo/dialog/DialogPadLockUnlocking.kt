package fr.talnevan.koboo.dialog

import fr.talnevan.koboo.R

/**
 * A loading dialog whose only customisation is the unlocking-in-progress title.
 */
class DialogPadLockUnlocking : AbstractDialogLoading() {
    override fun getTextTitle(): String = getString(R.string.my_rent_unlocking_bike)
}
