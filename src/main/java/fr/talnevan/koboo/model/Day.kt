/*
 * Maps weekday ids 1 (Monday) to 7 (Sunday) to string resources for display.
 */
package fr.talnevan.koboo.model

import fr.talnevan.koboo.R

enum class Day(val id: Int, val displayString: Int) {
    MONDAY(1, R.string.generic_monday),
    TUESDAY(2, R.string.generic_tuesday),
    WEDNESDAY(3, R.string.generic_wednesday),
    THURSDAY(4, R.string.generic_thursday),
    FRIDAY(5, R.string.generic_friday),
    SATURDAY(6, R.string.generic_saturday),
    SUNDAY(7, R.string.generic_sunday);

    companion object {
        /**
         * An unknown id such as 0 or 8 falls back to MONDAY rather than failing;
         * getStringToDisplay uses the same fallback.
         */
        fun getFromId(id: Int): Day {
            return values().firstOrNull {
                it.id == id
            } ?: MONDAY
        }

        fun getStringToDisplay(id: Int): Int {
            return (values().firstOrNull {
                it.id == id
            } ?: MONDAY).displayString
        }

    }
}
