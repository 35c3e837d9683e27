package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

/**
 * Kind of alert used to warn the user that we need to wait the embargo delays before book again.
 */
class DialogErrorEmbargo: AbstractDialogSad() {

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }

    override fun initTextContent(textView: TextView) {

        // Remaining embargo time in seconds; when the argument is absent a generic message is
        // shown.
        val remainingTime =  arguments?.getLong("ERROR_EMBARGO")
        val textContent = when {
            remainingTime == null -> getString(R.string.summary_embargo_delay_error)
            // Under a minute the value is shown in seconds; otherwise integer division gives whole
            // minutes, e.g. 150 s shows 2.
            remainingTime < 60 -> getString(R.string.summary_embargo_error_seconds, remainingTime)
            else -> getString(R.string.summary_embargo_error, remainingTime/60) // minutes
        }
        textView.text = textContent
    }

    override fun onClickValidate() {
        dismiss()
    }
}
