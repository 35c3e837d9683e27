/*
 * Builds a dialog without a title, with three opinion icons, a comment field and a validate
 * button. Tapping an icon selects that opinion and redraws all icons; validate publishes a
 * UserFeedback for the rent id and dismisses.
 */
package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.event.Events
import fr.talnevan.koboo.model.Opinion
import fr.talnevan.koboo.model.UserFeedback

/**
 * Lets the user rate a finished rent (an opinion, preselected from a notification, and a
 * comment); the rating is published on Events.dialogUserFeedbackEvents.
 */
class DialogRating() : AbstractDialog() {

    /**
     * Stored as arguments so they survive the dialog's recreation through the no-argument
     * constructor; no opinion stores a null id.
     */
    constructor(rentId: String, opinion: Opinion? = null) : this() {
        arguments = Bundle().apply {
            putString(KEY_RENT_ID, rentId)
            putString(KEY_OPINION, opinion?.id)
        }
    }

    private var opinion: Opinion? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_rating)
        // Read again from the arguments on each onCreateDialog.
        opinion = Opinion.getFrom(arguments?.getString(KEY_OPINION))

        val opinions = Opinion.values()
        // Icon i stands for opinions[i], so this order must follow the enum's declaration order.
        val icons = listOf(R.id.imageViewBad, R.id.imageViewNeutral, R.id.imageViewGood).map { dialog.findViewById<ImageView>(it) }
        // The chosen opinion's icon gets its filled drawable, the others their plain one; with no
        // choice, none is filled.
        val showOpinion = {
            icons.forEachIndexed { i, icon ->
                icon.setImageResource(if (opinions[i] == opinion) opinions[i].mFillDrawableId else opinions[i].mDrawableId)
            }
        }
        icons.forEachIndexed { i, icon ->
            icon.setOnClickListener {
                opinion = opinions[i]
                showOpinion()
            }
        }
        showOpinion()

        dialog.findViewById<ImageView>(R.id.imageViewClose).setOnClickListener { dismiss() }
        dialog.findViewById<Button>(R.id.buttonValidate).setOnClickListener {
            // Nothing is sent until an opinion is chosen
            opinion?.let {
                val comment = dialog.findViewById<EditText>(R.id.editTextComment).text.toString()
                // A missing rent id is sent as an empty string.
                Events.dialogUserFeedbackEvents.set(UserFeedback(arguments?.getString(KEY_RENT_ID) ?: "", it, comment))
                dismiss()
            }
        }
        return dialog
    }

    companion object {
        private const val KEY_RENT_ID = "KEY_RENT_ID"
        private const val KEY_OPINION = "KEY_OPINION"
    }
}
