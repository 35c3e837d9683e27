/*
 * Three rating choices, each tying a service id to an outline drawable and a filled drawable.
 */
package fr.talnevan.koboo.model

import fr.talnevan.koboo.R

enum class Opinion(val id: String, internal val mDrawableId: Int, internal val mFillDrawableId: Int) {
    BAD("bad", R.drawable.rating_icon_bad_resgen, R.drawable.rating_icon_fill_bad_resgen), NEUTRAL("neutral", R.drawable.rating_icon_neutral_resgen, R.drawable.rating_icon_fill_neutral_resgen), GOOD("good", R.drawable.rating_icon_good_resgen, R.drawable.rating_icon_fill_good_resgen);

    companion object {
        /**
         * Scans the values one by one by id; a null or unmatched id returns null, while "good"
         * returns GOOD.
         */
        fun getFrom(id: String?): Opinion? {
            val opinions = values()
            for (index in 0 until opinions.size) {
                val op = opinions[index]
                // The comparison is case-sensitive, so "Good" matches nothing.
                if (op.id == id) {
                    return op
                }
            }
            return null
        }
    }
}
