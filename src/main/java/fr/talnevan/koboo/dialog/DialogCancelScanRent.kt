/*
 * Shows a cancellation dialog built from three bike counts passed as fragment arguments.
 * newInstance must be used so initTextContent can read them. Validating publishes true on
 * Events.dialogCancelRentEvents before closing.
 */
package fr.talnevan.koboo.dialog

import android.os.Bundle
import android.widget.TextView

import androidx.core.content.ContextCompat

import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogCancelScanRent : AbstractDialogSad() {

    companion object {
        const val KEY_BIKES_RENTED = "KEY_BIKES_RENTED"
        const val KEY_BIKES_ASK = "KEY_BIKES_ASK"
        const val KEY_BIKES_NOT_RENT = "KEY_BIKES_NOT_RENT"

        /**
         * The counts go into a Bundle set as the arguments, so they survive fragment recreation,
         * unlike constructor parameters.
         */
        fun newInstance(bikeRented: Int, bikesAsk: Int, bikesNotRent: Int): DialogCancelScanRent {
            return DialogCancelScanRent().apply {
                val params = Bundle()
                params.putInt(KEY_BIKES_RENTED, bikeRented)
                params.putInt(KEY_BIKES_ASK, bikesAsk)
                params.putInt(KEY_BIKES_NOT_RENT, bikesNotRent)
                arguments = params
            }
        }
    }

    override fun initTextContent(textView: TextView) {
        // Each count falls back to 0 when there are no arguments, and getInt also returns 0 for an
        // absent key, so a dialog created without newInstance shows zeros.
        val bikeRented = arguments?.getInt(KEY_BIKES_RENTED) ?: 0
        val bikesAsk = arguments?.getInt(KEY_BIKES_ASK) ?: 0
        val bikesNotRent = arguments?.getInt(KEY_BIKES_NOT_RENT) ?: 0
        // The counts fill the format string in the order rented, asked, not rented, so that order
        // must match the placeholders of rent_bike_cancellation_message_format.
        textView.text =
            SpanTextUtils.getSpanForTextAndColor(
                getString(
                    R.string.rent_bike_cancellation_message_format, bikeRented,
                    bikesAsk, bikesNotRent
                ),
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.koboo_primary
                )
            )
    }

    override fun getTextValidate() =
        getString(R.string.rent_bike_cancellation_title)

    override fun onClickValidate() {
        // Only the validate button raises this event here; no other dismissal in this class sets
        // it.
        Events.dialogCancelRentEvents.set(true)
        dismiss()
    }
}
