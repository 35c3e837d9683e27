/*
 * Sad dialog that shows the rent_error_bike_not_link_to_site text in the primary colour with an OK
 * button. OK acts as a close: it sets the flag and dismisses.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogBikeNotOnSiteSelected : AbstractDialogSad() {

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun initTextContent(textView: TextView) {
        val text = getString(R.string.rent_error_bike_not_link_to_site)
        val color = ContextCompat.getColor(requireActivity(), R.color.koboo_primary)

        textView.text = SpanTextUtils.getSpanForTextAndColor(text, color)
    }

    /**
     * Same outcome as the close icon.
     */
    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }
}
