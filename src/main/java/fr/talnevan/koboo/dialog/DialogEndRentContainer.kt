/*
 * Happy-style dialog saying the container rent has ended. Its OK button only dismisses it and
 * raises no event.
 */
package fr.talnevan.koboo.dialog

import android.widget.TextView

import fr.talnevan.koboo.R

class DialogEndRentContainer : AbstractDialogHappy() {
    override fun getTextValidate() = getString(R.string.generic_ok)
    override fun initTextContent(textView: TextView) {
        textView.text = getString(R.string.my_rent_end_rent_container)
    }

    override fun onClickValidate() {
        dismiss()
    }
}
