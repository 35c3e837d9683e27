/*
 * Loading dialog shown while connecting to the padlock. Because isPopupCancelable is true, the
 * user may cancel it, and onCancel then signals that through Events.eventCancelConnect.
 */
package fr.talnevan.koboo.dialog

import android.content.DialogInterface

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

class DialogConnectToPadlock : AbstractDialogLoading() {
    override fun getTextTitle() = getString(R.string.rent_connecting_padlock)
    override fun onCancel(dialog: DialogInterface) {
        // The superclass cancel handling runs before the event is raised.
        super.onCancel(dialog)
        onCancelConnect()
    }

    private fun onCancelConnect() {
        Events.eventCancelConnect.set(true)
    }

    override val listener: DialogInterface.OnKeyListener
        get() = DialogInterface.OnKeyListener { _, _, _ -> false }

    override fun isPopupCancelable() = true
}
