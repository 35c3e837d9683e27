package fr.talnevan.koboo.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import fr.talnevan.koboo.R

/**
 * A plain AlertDialog styled with AlertDialogKoboo that shows a fixed price-summary title and
 * message.
 */
class DialogRate : AbstractDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireActivity(), R.style.AlertDialogKoboo)
            .setTitle(R.string.summary_popup_price_title)
            .setMessage(R.string.summary_popup_price_message)
            .setPositiveButton(R.string.generic_ok) { _, _ -> }
            .create()

}
