/*
 * Persists a rental site in Realm, with its contact details, coordinates, pricing, bikes, slots,
 * business hours and long-rent durations. Derived members answer questions from these fields. The
 * selectable start days come from the weekdays in business_hours, the mechanical and electric
 * flags come from long_location_durations, and siteType comes from the stored type id. The
 * companion looks up sites in two ways: by the id read from preferences, or by the nearest site
 * whose radius contains a location.
 */
package fr.talnevan.koboo.model

import android.content.Context
import android.location.Location
import fr.talnevan.koboo.utils.PreferenceUtils
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.Calendar

/**
 * Realm needs an open class with a no-argument constructor, and Kotlin generates one here because
 * every constructor parameter has a default.
 */
@RealmClass
open class Site(@PrimaryKey
                var id: String? = null,
                var number: Int = 0,
                var state: Int = 0,
                var last_update_status: Int = 0,
                var name: String? = null,
                var phone: String? = null,
                var email: String? = null,
                var latitude: Double? = null,
                var longitude: Double? = null,
                var radius: Int? = null,
                var caution: Int? = null,
                var one_hour: Int? = null,
                var two_hours: Int? = null,
                var three_hours: Int? = null,
                var four_and_more_hours: Int? = null,
                var bikes: RealmList<Bike>? = null,
                var type: Int = SiteType.TYPE_CONTAINER.id,
                var is_available: Boolean = true,
                var nb_bike_available: Int = 0,
                var slots: RealmList<Slot>? = null,
                var is_trace_direct: Boolean = false,
                var renter_info_id: String? = null,
                var nb_stands: Int = 0,
                var is_bookable: Boolean = false,
                var is_open_all_time: Boolean = false,
                var business_hours: RealmList<Schedule>? = null,
                var long_location_durations: RealmList<RentDuration>? = null,
                var validation_delivery_text: String? = null,
                var address: String? = null,
                var location_contract: String? = null) : RealmModel {

    val nbBikesAvailable: Int
        get() = nb_bike_available

    // Steps one day at a time from now until the same moment one year ahead, and keeps each day
    // whose weekday has a business_hours entry; for example, schedules only on Monday yield about
    // 52 Mondays.
    val longRentSelectableStartDaysWithinThisYear: Array<Calendar>
        get() {
            val selectableDays = arrayListOf<Calendar>()
            // With no schedules no weekday can match, so this returns early instead of running the
            // year-long loop.
            if (business_hours.isNullOrEmpty()) return selectableDays.toTypedArray()

            val endCal = Calendar.getInstance()
            endCal.add(Calendar.YEAR, 1)
            val cal = Calendar.getInstance()
            // before is strict, so the day exactly one year out is excluded.
            while (cal.before(endCal)) {
                val day = cal.get(Calendar.DAY_OF_WEEK)
                if (isOpen(day))
                    // A fresh Calendar is stored because cal keeps being mutated; adding cal
                    // itself would leave every entry pointing at the final date.
                    selectableDays.add(Calendar.getInstance().apply { time = cal.time })

                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
            return selectableDays.toTypedArray()
        }

    // Maps Calendar's weekday constant to the matching Day id and checks whether any schedule has
    // that day, whatever its hours; null business_hours gives false.
    private fun isOpen(dayOfWeek: Int): Boolean {
        return business_hours?.map { it.day } ?.let {
            dayOfWeek == Calendar.MONDAY && it.contains(Day.MONDAY.id)
                    || dayOfWeek == Calendar.TUESDAY && it.contains(Day.TUESDAY.id)
                    || dayOfWeek == Calendar.WEDNESDAY && it.contains(Day.WEDNESDAY.id)
                    || dayOfWeek == Calendar.THURSDAY && it.contains(Day.THURSDAY.id)
                    || dayOfWeek == Calendar.FRIDAY && it.contains(Day.FRIDAY.id)
                    || dayOfWeek == Calendar.SATURDAY && it.contains(Day.SATURDAY.id)
                    || dayOfWeek == Calendar.SUNDAY && it.contains(Day.SUNDAY.id)
        }?:false
    }

    // Returns true at the first duration flagged mechanical; a null or empty list gives false.
    fun isMechanicalAvailable(): Boolean {
        long_location_durations?.let {
            it.forEach {
                if (it.is_mechanical_available) return true
            }
        }
        return false
    }

    // Same scan as isMechanicalAvailable, but using the electric flag.
    fun isElectriAvailable(): Boolean {
        long_location_durations?.let {
            it.forEach {
                if (it.is_electric_available) return true
            }
        }
        return false
    }

    // Ids with no matching constant resolve to TYPE_CONTAINER through getFromId.
    val siteType: SiteType
        get() = SiteType.getFromId(type)

    companion object {

        fun getSelectedSite(context: Context, realm: Realm) : Site? {
            val renterInfoID = PreferenceUtils.getRenterInfoID(context)
            // A null or blank id skips the query and returns null.
            return if (renterInfoID.isNullOrBlank()) {
                null
            } else {
                // findFirst returns a managed object tied to the given realm, so callers must use
                // it while that instance is open.
                realm.where(Site::class.java)
                        .equalTo("id", renterInfoID)
                        .findFirst()
            }
        }

        // Picks the nearest site whose radius contains the user; returns null when the user is
        // inside no site's radius or no sites are stored. The site is a copy, readable after the
        // Realm instance used here is closed.
        fun getSiteForUserLocation(userLocation: Location): Site? {
            var result: Site? = null
            // use closes the instance after the block, which is why matches are copied out.
            Realm.getDefaultInstance().use { realm ->
                val siteList = realm.where(Site::class.java).findAll()
                if (siteList != null) {
                    var currentDist = Float.MAX_VALUE
                    for (site in siteList) {
                        val siteLocation = android.location.Location("")
                        // Missing coordinates become 0.0, so such sites are measured from latitude
                        // and longitude zero.
                        siteLocation.latitude = site.latitude?: 0.0
                        siteLocation.longitude = site.longitude?: 0.0

                        val distance = siteLocation.distanceTo(userLocation)
                        // A null radius counts as 0 metres. For example, with site A 80 m away and
                        // radius 100, and site B 50 m away and radius 60, B wins; a site 30 m away
                        // with radius 20 is skipped.
                        if (distance <= (site.radius ?: 0) && distance < currentDist) {
                            currentDist = distance
                            // Each closer match replaces the previous copy, so only the last one
                            // kept is returned.
                            result = realm.copyFromRealm(site)
                        }
                    }
                }
            }
            return result
        }
    }
}
