/*
 * Turns text marked with &lt;h>…&lt;/h> tags into a Spanny with the tags removed. Each marked
 * phrase is then given either a colour or a font resource.
 */
package fr.talnevan.koboo.utils

import android.content.Context
import android.text.style.ForegroundColorSpan

import androidx.core.content.res.ResourcesCompat

import com.binaryfork.spanny.Spanny

import fr.talnevan.koboo.model.CustomTypefaceSpan

object SpanTextUtils {

    fun getSpanForTextAndColor(texte : String, color: Int) : Spanny {
        val listSpan = texte.split("&lt;h>")
        val textSpan = Spanny(texte.replace("&lt;h>", "").replace("&lt;/h>", ""))
        // Index 0 is the text before the first open tag, so it is skipped; for "a&lt;h>b&lt;/h>c"
        // the split gives "a" and "b&lt;/h>c", and phrase "b" is spanned.
        for (i in 1 until listSpan.size) {
            val listSpanIn = listSpan[i].split("&lt;/h>")
            if (listSpanIn[0].isNotEmpty())
                // The phrase is looked up in the untagged text rather than placed by tag position,
                // and empty phrases are skipped.
                textSpan.findAndSpan(listSpanIn[0]) {
                    ForegroundColorSpan(color)
                }
        }
        return textSpan
    }

    fun getSpanForTextAndFont(context: Context,
                              texte : String,
                              font: Int) : Spanny {
        val listSpan = texte.split("&lt;h>")
        val textSpan = Spanny(texte.replace("&lt;h>", "").replace("&lt;/h>", ""))
        for (i in 1 until listSpan.size) {
            val listSpanIn = listSpan[i].split("&lt;/h>")
            if (listSpanIn[0].isNotEmpty())
                textSpan.findAndSpan(listSpanIn[0]) {
                    // The lambda builds a new span object each time it is called, so no span
                    // object is shared.
                    CustomTypefaceSpan(ResourcesCompat.getFont(context, font))
                }
        }
        return textSpan
    }
}
