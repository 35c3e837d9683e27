/*
 * Base for the negative-styled dialog. It has the same structure as the happy base but uses the
 * sad layout. The dialog cannot be cancelled, and the back key is swallowed. Subclasses give the
 * message, the validate label and the action. The close icon flags a close and then dismisses.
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

abstract class AbstractDialogSad : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_sad)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Consumes the back key, so the icon and the validate button are the only ways out.
        dialog.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
        val textViewSad = dialog.findViewById<TextView>(R.id.textViewSad)
        // Subclasses either set plain text or set a coloured span here. Arguments read in onCreate
        // are already available at this point.
        initTextContent(textViewSad)

        val buttonValidate = dialog.findViewById<Button>(R.id.buttonValidate)
        buttonValidate.text = getTextValidate()
        buttonValidate.setOnClickListener { onClickValidate() }

        val imageViewClose = dialog.findViewById<ImageView>(R.id.imageViewClose)
        // The flag is set before dismiss, so it is raised even though the fragment is going away.
        imageViewClose.setOnClickListener {
            onClickClose()
            dismiss()
        }
        return dialog
    }

    /**
     * Most sad subclasses call this from onClickValidate, so validating has the same effect as
     * tapping the close icon.
     */
    protected fun onClickClose() {
        Events.eventClickClose.set(true)
    }

    protected abstract fun initTextContent(textView: TextView)

    protected abstract fun getTextValidate(): String

    protected abstract fun onClickValidate()
}
