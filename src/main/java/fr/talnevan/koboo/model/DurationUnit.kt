/*
 * Maps a duration unit sent as a lowercase word to Android string resources, choosing the singular
 * or plural label from a count.
 */
package fr.talnevan.koboo.model

import androidx.annotation.StringRes
import fr.talnevan.koboo.R

enum class DurationUnit(val WSString: String, @StringRes val displayStringSingular: Int, @StringRes val displayStringPlural: Int) {
    WEEK("week", R.string.generic_week, R.string.generic_week_plural), MONTH("month", R.string.generic_month_singular, R.string.generic_month_plural), YEAR("year", R.string.generic_year, R.string.generic_year_plural);

    companion object {
        /**
         * Returns a string resource id, not text, so callers must still resolve it against
         * resources.
         */
        fun getStringToDisplay(number: Int, unit: String): Int {
            val instance = getFromString(unit)
            // Only counts above 1 take the plural, so 0 and negatives read as singular; for
            // example (3, "month") gives generic_month_plural.
            return if (number > 1) {
                instance.displayStringPlural
            } else {
                instance.displayStringSingular
            }
        }

        // Unknown values fall back to WEEK
        private fun getFromString(WSString: String): DurationUnit {
            return if (WSString == WEEK.WSString) {
                WEEK
            } else if (WSString == MONTH.WSString) {
                MONTH
            } else if (WSString == YEAR.WSString) {
                YEAR
            } else {
                WEEK
            }
        }
    }
}
