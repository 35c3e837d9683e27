/*
 * Sad dialog asking the user to confirm a cancellation. newInstance stores a bike count in the
 * arguments. onCreate reads it back, and the count is put into the
 * rent_bike_cancellation_all_bikes message in the primary colour. Confirming sets
 * dialogCancelRentEvents, while the close icon sets the close flag.
 */
package fr.talnevan.koboo.dialog

import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.utils.SpanTextUtils

class DialogCancelRent : AbstractDialogSad() {

    companion object {

        const val KEY_BIKE_TO_RENT = "KEY_BIKETORENT"

        /**
         * Put the count in the arguments so it is restored if the fragment is recreated.
         */
        fun newInstance(bikeToRent: Int): DialogCancelRent {
            val dialog = DialogCancelRent()
            val arg = Bundle()
            arg.putInt(KEY_BIKE_TO_RENT, bikeToRent)
            dialog.arguments = arg
            return dialog
        }

    }

    /**
     * Stays 0 when no argument was supplied.
     */
    private var bikeToRent = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before onCreateDialog runs initTextContent. If the arguments are missing, the
        // previous value is kept.
        bikeToRent = arguments?.getInt(KEY_BIKE_TO_RENT, bikeToRent) ?: bikeToRent
    }

    override fun initTextContent(textView: TextView) {
        // The count is passed as a string, so the format argument must be a string placeholder.
        val text = getString(R.string.rent_bike_cancellation_all_bikes, bikeToRent.toString())
        val color = ContextCompat.getColor(requireActivity(), R.color.koboo_primary)

        textView.text = SpanTextUtils.getSpanForTextAndColor(text, color)
    }

    override fun getTextValidate(): String = getString(R.string.rent_bike_cancellation_title)

    override fun onClickValidate() {
        // Signals confirmation through its own event rather than the close flag.
        Events.dialogCancelRentEvents.set(true)
        dismiss()
    }

}
