/*
 * Happy dialog that shows the seasonnalrent_book_success text. OK makes the host activity open the
 * menu_my_rent entry, then dismisses.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView
import fr.talnevan.koboo.R
import fr.talnevan.koboo.activity.ActivityMain

class DialogBikeRentBookableRentSuccess : AbstractDialogHappy() {

    override fun initTextContent(textView: TextView) {
        textView.text = getString(R.string.seasonnalrent_book_success)
    }

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun onClickValidate() {
        (activity as ActivityMain).goToMenu(R.id.menu_my_rent, true)
        // Dismissed only after navigation has been requested from the host activity.
        dismiss()
    }
}
