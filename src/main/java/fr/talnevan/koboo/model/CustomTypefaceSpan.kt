/*
 * Span that swaps the text's font family for font during both measuring and drawing, keeping the
 * paint's existing style flags such as bold.
 */
package fr.talnevan.koboo.model

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(val font: Typeface?) : MetricAffectingSpan() {

    override fun updateMeasureState(textPaint: TextPaint) {
        update(textPaint)
    }

    override fun updateDrawState(textPaint: TextPaint?) {
        update(textPaint)

    }

    /**
     * Throws if tp is null. A null font yields the default family with the old style.
     */
    private fun update(tp: TextPaint?) {
        val oldStyle = tp!!.typeface?.style ?: 0
        tp.typeface = Typeface.create(font, oldStyle)
    }
}
