/*
 * Base for progress dialogs. It builds a themed, title-less dialog from the loading layout and
 * shows a title supplied by the subclass. Cancelability and the key listener can be overridden.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.Window
import android.widget.TextView
import fr.talnevan.koboo.R

abstract class AbstractDialogLoading : AbstractDialog() {

    /**
     * Controls both the cancelable flag and the cancel-on-outside-touch flag. The default is
     * false, so the dialog stays up until code dismisses it.
     */
    open fun isPopupCancelable(): Boolean = false

    /**
     * The default listener consumes the back key. A subclass that makes the dialog cancelable must
     * also replace this listener if the back key should close it.
     */
    open val listener: DialogInterface.OnKeyListener =
        DialogInterface.OnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), R.style.AlertDialogKoboo)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(isPopupCancelable())
        dialog.setCanceledOnTouchOutside(isPopupCancelable())
        dialog.setOnKeyListener(listener)
        dialog.setContentView(R.layout.dialog_loading)
        // Views are looked up only after setContentView, because before that the layout is not in
        // the dialog.
        dialog.findViewById<TextView>(R.id.textViewTitle).text = getTextTitle()
        return dialog
    }

    abstract fun getTextTitle(): String
}
