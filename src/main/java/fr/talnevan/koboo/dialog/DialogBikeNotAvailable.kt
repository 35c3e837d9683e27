/*
 * Sad dialog that shows the rent_bike_low_charge text in the primary colour. Both validating and
 * closing set the close flag and dismiss.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogBikeNotAvailable : AbstractDialogSad() {

    override fun initTextContent(textView: TextView) {
        val textContent = getString(R.string.rent_bike_low_charge)
        val color = ContextCompat.getColor(requireActivity(), R.color.koboo_primary)
        textView.text = SpanTextUtils.getSpanForTextAndColor(textContent, color)
    }

    override fun getTextValidate(): String = getString(R.string.rent_look_other_bike)


    /**
     * Mirrors the close icon, so both buttons produce the same signal.
     */
    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }
}
