package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R

/**
 * Warn the user there is no container available to let by bike.
 */
class DialogErrorNoContainerFound: AbstractDialogSad() {
    /**
     * Shown when no container is free to leave the bike.
     */
    override fun initTextContent(textView: TextView) {
        textView.setText(getString(R.string.error_container_unavailable))
    }

    /**
     * Runs the base close handling before dismissing, unlike the other dialogs that only dismiss.
     */
    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }

    override fun getTextValidate(): String {
        return getString(R.string.generic_ok)
    }
}
