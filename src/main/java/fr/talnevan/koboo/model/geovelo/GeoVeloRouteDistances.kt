/*
 * Wraps a route's total distance.
 */
package fr.talnevan.koboo.model.geovelo

data class GeoVeloRouteDistances(
    val total: Int
)
