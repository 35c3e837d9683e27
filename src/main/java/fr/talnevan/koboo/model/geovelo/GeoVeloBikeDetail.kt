/*
 * Serializable bike settings for routing, defaulting to profile "MEDIAN" and an average speed of
 * 15.
 */
package fr.talnevan.koboo.model.geovelo

import java.io.Serializable

data class GeoVeloBikeDetail(
    val profile: String = DEFAULT_PROFILE,
    val bikeType: String,
    val averageSpeed: Int = DEFAULT_AVERAGE_SPEED
): Serializable {
    companion object {
        const val DEFAULT_AVERAGE_SPEED = 15
        const val DEFAULT_PROFILE = "MEDIAN"
    }
}
