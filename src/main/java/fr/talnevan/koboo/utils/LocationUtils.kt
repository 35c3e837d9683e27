package fr.talnevan.koboo.utils

import android.location.Location

object LocationUtils {

    /**
     * Two minutes in milliseconds: 1000 * 60 * 2 = 120000, compared against Location.time deltas.
     */
    private const val TWO_MINUTES: Long = 1000 * 60 * 2

    /**
     * Returns true when location should replace currentBestLocation; a null current best always
     * loses.
     */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        // A fix more than two minutes newer wins regardless of accuracy; one more than two minutes
        // older always loses.
        val isSignificantlyNewer = timeDelta > TWO_MINUTES
        val isSignificantlyOlder = timeDelta < -TWO_MINUTES
        val isNewer = timeDelta > 0

        // If it's been more than two minutes since the current location, use the new location
        // because the user has likely moved
        if (isSignificantlyNewer) {
            return true
            // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            return false
        }

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy)
        // Location.accuracy is a radius in metres, so a smaller value is more accurate and a
        // positive delta means worse.
        val isLessAccurate = accuracyDelta > 0f
        val isMoreAccurate = accuracyDelta < 0f
        val isSignificantlyLessAccurate = accuracyDelta > 200f

        // Determine location quality using a combination of timeliness and accuracy
        return when {
            isMoreAccurate -> true
            isNewer && !isLessAccurate -> true
            // Within the two-minute window a newer fix is kept unless it is more than 200 m less
            // accurate, e.g. 250 m against 40 m gives 210 and is rejected.
            isNewer && !isSignificantlyLessAccurate -> true
            else -> false
        }
    }
}
