/*
 * Asks the user to confirm a named container, themed by whether it is available. The answer goes
 * to Events.renterInfoChoseEvents as a Boolean: true for the positive button, false for the
 * negative button or a cancel.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

class DialogChooseRenterInfo : AbstractDialog() {

    companion object {
        const val KEY_RENTER_INFO_NAME = "KEY_RENTER_INFO_NAME"
        const val KEY_RENTER_AVAILABILITY = "KEY_RENTER_AVAILABILITY"

        /**
         * The name and availability are stored in the arguments Bundle so they survive fragment
         * recreation.
         */
        fun newInstance(containerName: String, isAvailable: Boolean): DialogChooseRenterInfo {
            return DialogChooseRenterInfo().apply {
                val params = Bundle()
                params.putString(KEY_RENTER_INFO_NAME, containerName)
                params.putBoolean(KEY_RENTER_AVAILABILITY, isAvailable)
                this.arguments = params
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val renterInfoName = arguments?.getString(KEY_RENTER_INFO_NAME) ?: ""
        // Availability defaults to true both when the key is absent and when there are no
        // arguments. A missing value therefore selects the normal theme, not the unavailable one.
        // The name defaults to an empty string, so the message still formats.
        val isAvailable = arguments?.getBoolean(KEY_RENTER_AVAILABILITY, true) ?: true
        val theme = if (isAvailable) {
            R.style.AlertDialogKoboo
        } else {
            R.style.AlertDialogKobooUnavailable
        }
        return AlertDialog.Builder(requireActivity(), theme)
            .setTitle(R.string.container_choice_title)
            .setMessage(getString(R.string.container_choice_message_format, renterInfoName))
            .setPositiveButton(R.string.container_choice_ok
            ) { _, _ ->
                Events.renterInfoChoseEvents.set(true)
            }
            .setNegativeButton(R.string.container_choice_ko
            ) { _, _ ->
                Events.renterInfoChoseEvents.set(false)
            }
            .setOnCancelListener { Events.renterInfoChoseEvents.set(false) }
            .create()
    }

}
