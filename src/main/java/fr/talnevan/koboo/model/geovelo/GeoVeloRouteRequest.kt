/*
 * Serializable route request of waypoints and bike details, with transport modes defaulting to
 * bike only.
 */
package fr.talnevan.koboo.model.geovelo

import java.io.Serializable

data class GeoVeloRouteRequest(
        val waypoints: List<GeoVeloWayPoint>,
        val bikeDetail: GeoVeloBikeDetail,
        val transportModes: List<GeoVeloTransportMode> = listOf(GeoVeloTransportMode.BIKE),
) : Serializable
