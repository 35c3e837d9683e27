/*
 * Shows an end-of-rental notice built from four strings: remaining time, name, address and
 * after-sales number. newInstance stores them in the fragment's arguments, and onCreateDialog
 * reads them back into format string resources for the title, body and after-sales line. Each line
 * is coloured through SpanTextUtils with the primary colour, and the close icon dismisses the
 * fragment.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.utils.SpanTextUtils
import fr.velnerel.kotlintools.ext.getColorCompat

class DialogLocationEnd : AbstractDialog() {

    companion object {
        const val KEY_REMAINING_TIME = "KEY_REMAINING_TIME"
        const val KEY_NAME = "KEY_NAME"
        const val KEY_ADDRESS = "KEY_ADDRESS"
        const val KEY_SAV = "KEY_SAV"

        /**
         * The values go into the arguments bundle rather than constructor fields, so they survive
         * when the framework recreates the fragment.
         */
        fun newInstance(remainingTime: String, name: String, address: String, savNumber: String): DialogLocationEnd {
            val dialog = DialogLocationEnd()
            val args = Bundle()
            args.putString(KEY_REMAINING_TIME, remainingTime)
            args.putString(KEY_NAME, name)
            args.putString(KEY_ADDRESS, address)
            args.putString(KEY_SAV, savNumber)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_location_end)

        // A missing bundle or key falls back to an empty string, so the format calls below still
        // succeed and show a blank in that spot instead of "null".
        val remainingTime = arguments?.getString(KEY_REMAINING_TIME) ?: ""
        val name = arguments?.getString(KEY_NAME) ?: ""
        val address = arguments?.getString(KEY_ADDRESS) ?: ""
        val sav = arguments?.getString(KEY_SAV) ?: ""

        /* Close action */
        dialog.findViewById<ImageView>(R.id.imageViewClose).setOnClickListener {
            // This dismisses the DialogFragment, not just the dialog, so the fragment is also
            // removed from its manager.
            dismiss()
        }

        /* Title */
        val textViewTitle: TextView = dialog.findViewById(fr.talnevan.txiktxak.R.id.textViewTitle)
        // The remaining time is substituted as a format argument of the title string, so its
        // wording and position come from the resource.
        val title = resources.getString(R.string.my_rent_your_rent_will_end, remainingTime)
        textViewTitle.text =
            SpanTextUtils.getSpanForTextAndColor(title, requireContext().getColorCompat(R.color.koboo_primary))

        /* Body */
        val textViewBody: TextView = dialog.findViewById(R.id.textViewBody)
        // The name and address are passed in that order as the body string's format arguments.
        val body = resources.getString(R.string.my_rent_go_to_agency_to_bring_your_bike, name, address)
        textViewBody.text =
            SpanTextUtils.getSpanForTextAndColor(body, requireContext().getColorCompat(R.color.koboo_primary))

        /* After-sales service number */
        val textViewSAV: TextView = dialog.findViewById(R.id.textViewSAV)
        // The after-sales number is substituted into its own sentence, coloured the same way as
        // the title and body.
        val sub = getString(R.string.my_rent_contact_sav_num, sav)
        textViewSAV.text =
            SpanTextUtils.getSpanForTextAndColor(sub, requireContext().getColorCompat(R.color.koboo_primary))

        return dialog
    }

}
