package fr.talnevan.koboo.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRadioButton

/**
 * Day chip of the seasonal booking: day is the offset in days from today.
 */
class DatedRadioButton(context: Context, attrs: AttributeSet? = null) : AppCompatRadioButton(context, attrs) {

    /**
     * The default of 0 is today's chip.
     */
    var day: Int = 0
}
