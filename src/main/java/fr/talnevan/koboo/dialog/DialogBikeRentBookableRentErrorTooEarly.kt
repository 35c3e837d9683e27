/*
 * Sad dialog whose message puts a date and a time into the seasonnalrent_too_early_error_format
 * string. newInstance stores the date value in the arguments, and onCreate reads it back. When the
 * view is built, initTextContent turns that value into a Calendar and formats it. OK sets the
 * close flag and dismisses.
 */
package fr.talnevan.koboo.dialog

import android.os.Bundle
import android.widget.TextView
import fr.talnevan.koboo.R
import fr.velnerel.kotlintools.ext.setTimeInSeconds
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DialogBikeRentBookableRentErrorTooEarly : AbstractDialogSad() {

    companion object {

        const val KEY_DATE = "KEY_DATE"

        /**
         * Passes the value through the arguments Bundle so that it survives the fragment being
         * recreated. Use this instead of the bare constructor.
         */
        fun newInstance(date: Long): DialogBikeRentBookableRentErrorTooEarly {
            val dialog = DialogBikeRentBookableRentErrorTooEarly()
            val argument = Bundle()
            argument.putLong(KEY_DATE, date)
            dialog.arguments = argument
            return dialog
        }
    }

    /**
     * The value given to setTimeInSeconds when the text is built. It stays 0 if no argument was
     * set.
     */
    private var date = 0L

    /**
     * Both formatters use the device's default locale, so the month name follows it. sdfTime
     * prints a literal h between hours and minutes, for example 14h05.
     */
    private var sdf = SimpleDateFormat("dd MMMM", Locale.getDefault())

    private var sdfTime = SimpleDateFormat("HH'h'mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read here because onCreate runs before onCreateDialog calls initTextContent. If the
        // arguments are null or lack the key, the current value, 0, is kept.
        date = arguments?.getLong(KEY_DATE, date) ?: date
    }

    override fun initTextContent(textView: TextView) {
        val rentDate = Calendar.getInstance()
        rentDate.setTimeInSeconds(date)
        // The format string takes the day-month text first and the time text second.
        textView.text = getString(
            R.string.seasonnalrent_too_early_error_format,
            sdf.format(rentDate.time),
            sdfTime.format(rentDate.time)
        )
    }

    override fun getTextValidate(): String = getString(R.string.generic_ok)

    override fun onClickValidate() {
        onClickClose()
        dismiss()
    }

}
