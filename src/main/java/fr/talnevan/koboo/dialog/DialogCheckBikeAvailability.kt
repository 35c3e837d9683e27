/*
 * Loading dialog shown while the user puts the bike back. It cannot be cancelled, and its key
 * listener handles no keys.
 */
package fr.talnevan.koboo.dialog

import android.content.DialogInterface

import fr.talnevan.koboo.R

class DialogCheckBikeAvailability : AbstractDialogLoading() {
    override fun getTextTitle() = getString(R.string.rent_nolock_put_bike_messsage)

    override val listener: DialogInterface.OnKeyListener
        get() = DialogInterface.OnKeyListener { _, _, _ -> false }

    override fun isPopupCancelable() = false
}
