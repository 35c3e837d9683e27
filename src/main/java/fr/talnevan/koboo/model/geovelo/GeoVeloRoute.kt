/*
 * Route data with duration, total distance, sections and a title that selects its line colour.
 */
package fr.talnevan.koboo.model.geovelo

import androidx.annotation.ColorRes
import fr.talnevan.koboo.R

data class GeoVeloRoute(
    val id: String,
    val duration: Int,
    val distances: GeoVeloRouteDistances,
    val sections: List<GeoVeloSection>,
    val title: String
) {
    /**
     * Exact match of selectedType.name against title gives the itinerary colour; any other title
     * gives light gray.
     */
    @ColorRes
    fun getColor(selectedType: ROUTE_TYPE): Int =
        if (selectedType.name == title) R.color.koboo_itinerary_line else R.color.koboo_light_gray
}
