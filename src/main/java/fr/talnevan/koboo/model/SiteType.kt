/*
 * Maps each stored numeric site type id to two marker drawables, one for the available state and
 * one for the unavailable state. getFromId turns Site.type into a constant, and the nullable
 * extension properties read the drawables.
 */
package fr.talnevan.koboo.model

import androidx.annotation.DrawableRes
import fr.talnevan.koboo.R

/**
 * Constants are matched by id, not ordinal, and no constant uses id 3.
 */
enum class SiteType(val id: Int, @DrawableRes internal val mDrawableId: Int, @DrawableRes internal val mUnavailableDrawableId: Int) {

    TYPE_FREE_FLOATING(0, R.drawable.marker_site_freefloating_resgen, R.drawable.marker_site_freefloating_unavailable_resgen),
    TYPE_CONTAINER(1, R.drawable.marker_site_resgen, R.drawable.marker_site_unavailable_resgen),
    TYPE_MIXTE(2, R.drawable.marker_site_mixte_resgen, R.drawable.marker_site_mixte_unavailable_resgen),
    TYPE_NO_LOCK(4, R.drawable.marker_nolock_resgen, R.drawable.marker_nolock_unavailable_resgen),
    TYPE_LONG_TIME(5, R.drawable.marker_site_long_time_resgen, R.drawable.marker_site_long_time_unavailable_resgen);

    companion object {

        fun getFromId(id: Int): SiteType {
            // Scans the constants in order; an unknown id such as 3 yields TYPE_CONTAINER, which
            // is also Site's default type.
            return SiteType.values().firstOrNull { siteType -> siteType.id == id } ?: TYPE_CONTAINER
        }
    }

}

// A missing site type falls back to the container drawables
@get:DrawableRes
val SiteType?.drawableId: Int
    get() = (this ?: SiteType.TYPE_CONTAINER).mDrawableId

/**
 * Uses the same container fallback as drawableId, but for the unavailable marker.
 */
@get:DrawableRes
val SiteType?.unavailableDrawableId: Int
    get() = (this ?: SiteType.TYPE_CONTAINER).mUnavailableDrawableId
