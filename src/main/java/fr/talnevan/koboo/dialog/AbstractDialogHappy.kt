/*
 * Base for the positive-styled dialog. It builds a title-less dialog from the happy layout that
 * the user cannot cancel. Subclasses supply the message, the validate label and the validate
 * action. The close icon sets the shared close flag and then dismisses.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

abstract class AbstractDialogHappy : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_happy)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Returning true for the back key consumes it. Together with the non-cancelable flags,
        // this means only the dialog's own controls can close it.
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        val textViewHappy = dialog.findViewById<TextView>(R.id.textViewHappy)
        // This runs from onCreateDialog, after onCreate, so subclasses can already use values they
        // read from their arguments.
        initTextContent(textViewHappy)

        val buttonValidate = dialog.findViewById<Button>(R.id.buttonValidate)
        buttonValidate.text = getTextValidate()
        buttonValidate.setOnClickListener { onClickValidate() }

        val imageViewClose = dialog.findViewById<ImageView>(R.id.imageViewClose)
        // Close always sets the flag and dismisses. Validate does neither itself, so each subclass
        // decides whether to set a flag and dismiss.
        imageViewClose.setOnClickListener {
            onClickClose()
            dismiss()
        }
        return dialog
    }

    /**
     * Sets Events.eventClickClose to true. It is protected so that subclasses can send the same
     * signal from their own handlers.
     */
    protected fun onClickClose() {
        Events.eventClickClose.set(true)
    }

    protected abstract fun initTextContent(textView: TextView)

    protected abstract fun getTextValidate(): String

    protected abstract fun onClickValidate()

}
