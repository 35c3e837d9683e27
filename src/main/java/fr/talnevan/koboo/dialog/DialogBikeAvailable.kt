/*
 * Happy dialog that shows the rent_available_bike text in the primary colour. Validating sets the
 * rent event, while the close icon sets the close flag.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogBikeAvailable : AbstractDialogHappy() {


    override fun initTextContent(textView: TextView) {
        val textContent = getString(R.string.rent_available_bike)
        val color = ContextCompat.getColor(requireActivity(), R.color.koboo_primary)
        textView.text = SpanTextUtils.getSpanForTextAndColor(textContent, color)
    }

    override fun getTextValidate(): String = getString(R.string.rent_this_bike)

    /**
     * Sets eventRentBike instead of the close flag, so listeners can tell confirming apart from
     * closing.
     */
    override fun onClickValidate() {
        Events.eventRentBike.set(true)
        dismiss()
    }

}
