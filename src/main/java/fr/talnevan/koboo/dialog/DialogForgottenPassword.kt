/*
 * Confirmation alert for the forgotten-password flow: OK sets the injected
 * EventDialogForgottenPassword to 1 so its observers can act, while Cancel only closes the alert.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.github.salomonbrys.kodein.instance
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.EventDialogForgottenPassword

class DialogForgottenPassword : AbstractDialog() {

    val event: EventDialogForgottenPassword by kodeinInjector.instance()

    /**
     * Built with the AlertDialogKoboo style; both buttons also close the alert, as AlertDialog
     * does by default.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogKoboo)
        .setTitle(R.string.login_forgotten_password_alert_title)
        .setMessage(R.string.login_forgotten_password_alert_droid_message)
        .setPositiveButton(R.string.generic_ok) { _, _ -> event.set(1) }
        .setNegativeButton(R.string.generic_cancel) { _, _ -> }
        .create()
}
