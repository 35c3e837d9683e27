package fr.talnevan.koboo.model

import androidx.annotation.DrawableRes
import fr.talnevan.koboo.R

/**
 * Small and medium variants share one unavailable drawable; only the available icon tells single
 * from double apart.
 */
enum class SiteType(
    @DrawableRes internal val mDrawableId: Int,
    @DrawableRes internal val mUnavailableDrawableId: Int
) {
    TYPE_SMALL(R.drawable.koboo_ic_bike_box_small_single, R.drawable.koboo_ic_bike_box_small_unavailable),
    TYPE_SMALL_DOUBLE(R.drawable.koboo_ic_bike_box_small_double, R.drawable.koboo_ic_bike_box_small_unavailable),
    TYPE_MEDIUM(R.drawable.koboo_ic_bike_box_big_single, R.drawable.koboo_ic_bike_box_big_unavailable),
    TYPE_MEDIUM_DOUBLE(R.drawable.koboo_ic_bike_box_big_double, R.drawable.koboo_ic_bike_box_big_unavailable),
    TYPE_CONTAINER(R.drawable.koboo_ic_bike_box_big_XL, R.drawable.koboo_ic_bike_box_big_unavailable)
}

// A missing site type falls back to the container drawables
@get:DrawableRes
val SiteType?.drawableId: Int
    get() = (this ?: SiteType.TYPE_CONTAINER).mDrawableId

/**
 * Same container fallback as drawableId, so a null type keeps a matching pair of icons.
 */
@get:DrawableRes
val SiteType?.unavailableDrawableId: Int
    get() = (this ?: SiteType.TYPE_CONTAINER).mUnavailableDrawableId
