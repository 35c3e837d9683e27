/*
 * Shows a fixed padlock-locking layout without a title bar. The validate button and the close icon
 * both just dismiss the dialog, so nothing is reported back to the caller.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import fr.talnevan.koboo.R

class DialogLockPadlock : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_lock_padlock)

        /* Validate action */
        dialog.findViewById<Button>(fr.talnevan.txiktxak.R.id.buttonValidate).setOnClickListener {
            dismiss()
        }

        /* Close action */
        dialog.findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            dismiss()
        }

        return dialog
    }

}
