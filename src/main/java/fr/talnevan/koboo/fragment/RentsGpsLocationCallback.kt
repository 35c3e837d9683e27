package fr.talnevan.koboo.fragment

import android.location.Location
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import fr.talnevan.koboo.model.Bike
import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.utils.LocationUtils
import java.util.Calendar

/**
 * GPS location listener for recurrent location events, used to analyse
 * user location when trying to stop a rent.
 */
class RentsGpsLocationCallback(private val rents: FragmentMyRents) : LocationCallback() {

    /**
     * Kept across callbacks, so the best fix may come from an earlier batch.
     */
    var bestLocation: Location? = null

    /**
     * We just look for a GPS location that is not too old, and then we try to analyse user
     * location in order to decide if the rent can be finished at this site, or display an error.
     */
    override fun onLocationResult(locationResult: LocationResult?) {
        locationResult?.let {
            val now = Calendar.getInstance().timeInMillis
            // Only fixes under 60 seconds old (60,000 ms) are considered.
            val recentLocations = it.locations.filter { location -> now - location.time < 1000 * 60 }
            recentLocations.forEach { location ->
                bestLocation = when {
                    LocationUtils.isBetterLocation(location, bestLocation) -> location
                    else -> bestLocation
                }
            }
            bestLocation?.let { finalLocation ->
                if (finalLocation.accuracy < 20) {
                    rents.dialogGetUserLocation?.dialog?.dismiss()
                    // Updates stop even when no rent is pending, so a null rentIdToEnd ends the
                    // search silently.
                    rents.fusedLocationClient?.removeLocationUpdates(rents.locationCallback!!)

                    rents.rentIdToEnd?.let {
                        val rentIdSite: Site? = rents.getSiteForRentId()
                        val userRentStopSite: Site? = Site.getSiteForUserLocation(finalLocation)
                        val bike =
                            rents.getBikeForRentId() // needed to check if the rent bike is really compatible with this site.
                        // If the rent's site or bike cannot be found, nothing happens after
                        // updates stop.
                        if (rentIdSite != null && bike != null) {
                            // Being at no site, or at a site of another renter, is reported as out
                            // of zone.
                            if (userRentStopSite == null || userRentStopSite.renter_info_id != rentIdSite.renter_info_id) {
                                rents.userNotInZone(
                                    finalLocation.latitude,
                                    finalLocation.longitude,
                                    rentIdSite
                                )
                            } else {
                                // Same site as the rent: finish there directly.
                                if (rentIdSite.id == userRentStopSite.id) {
                                    rents.finishRent(rentIdSite)
                                } else if (rentIdSite.is_trace_direct && userRentStopSite.is_trace_direct && rentIdSite.renter_info_id == userRentStopSite.renter_info_id && bike.isCompatibleWithSite(
                                        userRentStopSite
                                    )
                                ) {
                                    // The rent is finished at the site where the user stands, not
                                    // the rent's own site.
                                    rents.finishRent(userRentStopSite)
                                } else {
                                    rents.showDialogErrorEndRentReturnSite()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
