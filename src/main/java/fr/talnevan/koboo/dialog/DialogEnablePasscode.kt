/*
 * Yes/no alert proposing a passcode lock. It reports the answer on an injected
 * EventDialogEnablePasscode: true for yes, false for no or cancel.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.github.salomonbrys.kodein.instance

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.EventDialogEnablePasscode

class DialogEnablePasscode : AbstractDialog() {

    /**
     * Delegated to kodeinInjector, so the injector must be set up before any button or cancel
     * callback reads this property.
     */
    val event: EventDialogEnablePasscode by kodeinInjector.instance()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity(), R.style.AlertDialogKoboo)
                .setMessage(R.string.passcode_lock_proposal_droid_message)
                .setPositiveButton(R.string.passcode_lock_proposal_yes
                ) { _, _ ->
                    event.set(true)
                }
                .setNegativeButton(R.string.passcode_lock_proposal_no
                ) { _, _ ->
                    event.set(false)
                }
                .setOnCancelListener { event.set(false) }
                .create()
    }

}
