/*
 * Confirms that the padlock is unlocked by filling AbstractDialogHappy's hooks. It supplies an OK
 * label and a message coloured with the primary colour through SpanTextUtils, and its validate
 * action only dismisses.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogPadLockUnlock : AbstractDialogHappy() {

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        val text: String = getString(R.string.my_rent_padlock_unlock)
        textView.text =
            SpanTextUtils.getSpanForTextAndColor(text, ContextCompat.getColor(requireActivity(), R.color.koboo_primary))
    }

    override fun onClickValidate() = dismiss()
}
