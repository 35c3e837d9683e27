/*
 * Supplies AbstractDialogHappy's text, button label and validate action, which only closes the
 * dialog.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

/**
 * Tells how to scan a bike.
 */
class DialogScanInfo : AbstractDialogHappy() {
    /**
     * The tutorial text passes through SpanTextUtils with the primary colour.
     */
    override fun initTextContent(textView: TextView) {
        textView.text = SpanTextUtils.getSpanForTextAndColor(getString(R.string.scan_tuto_desc), ContextCompat.getColor(requireActivity(), R.color.koboo_primary))
    }

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun onClickValidate() {
        dismiss()
    }
}
