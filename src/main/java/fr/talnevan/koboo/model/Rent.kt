/*
 * Rent is a Realm-stored rental record that derives its status and site rules from other stored
 * objects. isStarted compares end_date, passed through toMillis, with the current time, and
 * isFinished is its negation. Each site getter opens the default Realm, which use closes, and
 * scans every Site for the one whose bikes include bike_id. canShowButtonBringAndPay combines
 * these getters, and the companion finds the rent with the latest start_date.
 */
package fr.talnevan.koboo.model

import fr.velnerel.kotlintools.ext.toMillis
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Rent(
    @PrimaryKey
    open var id: String? = null,
    open var stripe_token: String? = null,
    open var user_id: String? = null,

    // Timestamp seconds
    open var start_date: Long? = null,
    open var end_date: Long? = null,

    open var caution_stripe_id: Int? = null,
    open var rent_stripe_id: Int? = null,
    open var rent_price: Int? = null,
    open var caution_price: Int? = null,
    open var caution: Int? = null,

    open var one_hour: Int? = null,
    open var two_hours: Int? = null,
    open var three_hours: Int? = null,
    open var four_and_more_hours: Int? = null,

    open var user_feedback: String? = null,
    open var user_feedback_opinion: String? = null,

    open var bike_id: String? = null,
    open var slots: RealmList<Slot>? = null,
    open var voucher: Voucher? = null,

    open var is_long_rent: Boolean = false,
    open var long_rent_end_date: Long? = null

) : RealmModel {

    val isFinished: Boolean
        get() = !isStarted
    val isStarted: Boolean
        get() {
            // A rent counts as started while it has no end yet: a null or 0 end_date gives true.
            // For example, end_date = 0 makes isStarted true and isFinished false, and an end_date
            // in the past makes isStarted false.
            return if (end_date == null || end_date == 0L || System.currentTimeMillis() < end_date!!
                    .toMillis()
            ) {
                true
            } else {
                false
            }
        }

    val siteRentType: SiteType?
        get() {
            // first throws NoSuchElementException when no Site lists this bike_id, so callers need
            // the bike to be attached to a site.
            Realm.getDefaultInstance().use { realm ->
                val currentSite: Site =
                    realm.where(Site::class.java).findAll()
                        .first { site: Site ->
                            site.bikes?.any { bike: Bike ->
                                bike.id == bike_id
                            } == true
                        }

                return currentSite.siteType
            }


        }

    val siteRenterId: String?
        get() {
            Realm.getDefaultInstance().use { realm ->
                val listOfSites = realm.where(Site::class.java).findAll()
                // Unlike siteRentType, this returns an empty string instead of throwing when no
                // site holds the bike.
                return listOfSites?.firstOrNull { site: Site ->
                    site.bikes?.any { bike: Bike -> bike.id == bike_id } == true
                }?.renter_info_id ?: ""
            }
        }

    val isOneSiteOfRenterIsFreeFloatingAndTraceDirect: Boolean
        get() {
            Realm.getDefaultInstance().use { realm ->
                val list = realm.where(Site::class.java)
                    .equalTo("renter_info_id", siteRenterId).findAll()
                // True when at least one site with the same renter_info_id is both free floating
                // and trace direct. Each call re-runs siteRenterId, which opens its own Realm
                // instance.
                return list != null && list.count {
                    it.siteType == SiteType.TYPE_FREE_FLOATING && it.is_trace_direct
                } > 0
            }
        }

    val isOneSiteOfRenterIsNoLockAndTraceDirect: Boolean
        get() {
            Realm.getDefaultInstance().use { realm ->
                val list = realm.where(Site::class.java)
                    .equalTo("renter_info_id", siteRenterId).findAll()
                // Same check as the free-floating one, but for sites of type TYPE_NO_LOCK.
                return list != null && list.count {
                    it.siteType == SiteType.TYPE_NO_LOCK && it.is_trace_direct
                } > 0
            }
        }

    val isSiteIsTraceDirect: Boolean
        get() {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(Site::class.java).findAll()?.firstOrNull {
                    it.bikes?.any { bike: Bike ->
                        bike.id == bike_id
                    } == true
                }?.is_trace_direct ?: false
            }
        }


    // Le bouton est visible si le vélo existe et que :
    // 1. le site du vélo est en Free floating,
    // 2. ou le site du vélo est en NoLock,
    // 3. ou le site du vélo est en trace direct et qu'un site du loueur est en Free floating ou NoLock trace direct.
    fun canShowButtonBringAndPay(): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val bike =
                realm.where(Bike::class.java).equalTo("id", bike_id).findFirst()

            // && binds tighter than ||, so the trace-direct branch needs both isSiteIsTraceDirect
            // and one renter-wide condition. Because evaluation short-circuits, a null bike skips
            // every site getter, and siteRentType may run its full scan twice.
            return bike != null
                    && (siteRentType == SiteType.TYPE_FREE_FLOATING
                    || siteRentType == SiteType.TYPE_NO_LOCK
                    || isSiteIsTraceDirect
                    && (isOneSiteOfRenterIsFreeFloatingAndTraceDirect
                    || isOneSiteOfRenterIsNoLockAndTraceDirect))
        }
    }

    companion object {

        const val STATE_IN_PROGRESS = 0
        const val STATE_STOP = 1
        const val STATE_RESTART = 2

        fun getLastTransaction(realm: Realm): Rent? {
            // max returns null when no Rent is stored, and the method then returns null. If two
            // rents share the maximum start_date, findFirst returns just one of them.
            val max = realm.where(Rent::class.java).max("start_date")
            return if (max != null) {
                realm.where(Rent::class.java).equalTo("start_date", max.toLong()).findFirst()
            } else {
                null
            }
        }
    }
}
