/*
 * Builds the dialog where the user types a bike's number. Validating publishes the parsed number
 * on Events.eventBikeNumberType, and cancelling only closes the dialog.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events

/**
 * Asks for the number written on the bike, in place of scanning its QR code.
 */
class DialogTypeBikeNumber : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Numeric input keeps letters out. An empty field, or a number too large for Int, still
        // fails toIntOrNull, and then validating publishes nothing.
        val editText = EditText(requireActivity()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.rent_type_bike_number)
            .setView(editText)
            .setPositiveButton(R.string.generic_validate) { _, _ ->
                editText.text.toString().toIntOrNull()?.let { Events.eventBikeNumberType.set(it) }
            }
            .setNegativeButton(R.string.generic_cancel, null)
            .create()
    }
}
