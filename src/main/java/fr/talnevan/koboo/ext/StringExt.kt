/*
 * Wraps a string in a span builder with a foreground colour resolved from a colour resource, so it
 * can be shown in text views.
 */
package fr.talnevan.koboo.ext

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun String.getColoredString(context: Context, @ColorRes color: Int): CharSequence {
    val resolvedColor = ContextCompat.getColor(context, color)
    val spannable = SpannableStringBuilder()
    val foregroundSpan = ForegroundColorSpan(resolvedColor)

    var start = spannable.length
    spannable.append(this)
    // INCLUSIVE_EXCLUSIVE means text inserted at the start takes the colour, while text appended
    // after the end does not.
    spannable.setSpan(foregroundSpan, start, spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

    // Returned as the spannable itself, since a plain String would drop the colour span.
    return spannable
}
