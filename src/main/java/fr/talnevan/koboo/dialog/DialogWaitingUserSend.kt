/*
 * Builds a title-less dialog from its layout and fills the message with text from SpanTextUtils in
 * the primary color. The close icon only dismisses the dialog. The home button first pushes true
 * on the shared Events.dialogWaitingUserEvent, then dismisses, so the screen that listens can act
 * on it.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.velnerel.kotlintools.ext.getColorCompat

class DialogWaitingUserSend : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // Must be called before setContentView; window features cannot be requested once content
        // has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_waiting_user_send)

        val textViewRequestSend = dialog.findViewById<TextView>(R.id.textViewRequestSend)
        textViewRequestSend.text = SpanTextUtils.getSpanForTextAndColor(
            getString(R.string.form_waiting_list_success),
            requireContext().getColorCompat(R.color.koboo_primary)
        )

        val imageViewClose = dialog.findViewById<ImageView>(R.id.imageViewClose)
        imageViewClose.setOnClickListener {
            dismiss()
        }

        val buttonHome = dialog.findViewById<Button>(R.id.buttonHome)
        buttonHome.setOnClickListener {
            // A PublishSubject keeps no value, so only observers already subscribed at this moment
            // receive this true.
            Events.dialogWaitingUserEvent.set(true)
            dismiss()
        }

        return dialog
    }
}
