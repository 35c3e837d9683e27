/*
 * No-title custom dialog asking the user to enable GPS. It reports the choice on
 * Events.eventEnableGps: true from the activate button, false from the close icon or the back key.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

class DialogEnableGps : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_enable_gps)
        // Back is consumed by returning true, so it sets false but does not close the dialog by
        // itself. Other keys pass through.
        dialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                Events.eventEnableGps.set(false)
                true
            } else {
                false
            }
        }
        // The casts assume the layout has a Button and an ImageView under these ids; any other
        // view type throws a ClassCastException.
        val enableBtn = dialog.findViewById<View>(R.id.buttonActivate) as Button
        enableBtn.setOnClickListener {
            Events.eventEnableGps.set(true)
            this@DialogEnableGps.dismiss()
        }
        val closeBtn = dialog.findViewById<View>(R.id.imageViewClose) as ImageView
        closeBtn.setOnClickListener {
            Events.eventEnableGps.set(false)
            this@DialogEnableGps.dismiss()
        }
        return dialog
    }


}
