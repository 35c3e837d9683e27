/*
 * Realm-persisted bike record that stores enum values as plain columns (padlock type as an ordinal
 * Int, bike type as a name String) and reads them back through typed accessors. It also decides
 * which site types a bike can serve and maps a float reading to a stepped percentage.
 */
package fr.talnevan.koboo.model

import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Bike (@PrimaryKey open var id: String = "",
                 open var mac_address: String? = null,
                 open var padlock_number: Int? = null,
                 open var padlock_type: Int = PadlockType.OLD_PADLOCK.ordinal,
                 open var rfid: String? = null,
                 open var charge_level: Int? = null,
                 open var is_available: Boolean = true, // Defines if the bike is available for a location
                 open var number: Int? = null,
                 open var is_activate: Boolean = true,
                 open var nickname: String? = null,
                 open var type: String? = null,
                 open var manufacturer_id: String? = null) : RealmModel {

    /**
     * The getter returns null when padlock_type matches no ordinal, but setting null stores
     * OLD_PADLOCK, so a null write reads back as OLD_PADLOCK. Reordering PadlockType changes what
     * the stored values mean.
     */
    var padlockType:PadlockType?
        get() {
            return PadlockType.values().firstOrNull {
                it.ordinal == padlock_type
            }
        }
        set(value) {
            padlock_type = value?.ordinal ?: PadlockType.OLD_PADLOCK.ordinal
        }

    enum class Type {CHILD, ADULT}

    /**
     * Matches type against constant names exactly, so any other string or null gives null.
     */
    fun isType() : Type? {
        return Type.values().firstOrNull {
            it.name == type
        }
    }

    fun setType(value: Type?) {
        type = value?.name
    }

    enum class STATUS(val id: Int) {
        on_landmark(0),
        unlocking(1),
        rented(2),
        lost(3)
    }

    /**
     * The when has no else, so each new SiteType needs a branch here. TYPE_MIXTE needs both a
     * non-blank MAC address and a non-blank RFID.
     */
    fun isCompatibleWithSite(site: Site): Boolean {
        return when (site.siteType) {
            SiteType.TYPE_FREE_FLOATING -> {
                this.mac_address.isNullOrBlank().not()
            }
            SiteType.TYPE_LONG_TIME -> {
                this.mac_address.isNullOrBlank().not()
            }
            SiteType.TYPE_CONTAINER -> {
                this.rfid.isNullOrBlank().not()
            }
            SiteType.TYPE_MIXTE -> {
                this.mac_address.isNullOrBlank().not() && this.rfid.isNullOrBlank().not()
            }
            SiteType.TYPE_NO_LOCK -> {
                true
            }
        }
    }

    companion object {
        /**
         * Returns the bucket of the first threshold that value does not exceed: 3.6 is above
         * 3.5966 but not above 3.6320, giving 30. Anything above 4.1160 gives 100, and so does any
         * call with checkBattery false.
         */
        fun getBatteryPercentForValue(value: Float, checkBattery: Boolean): Int {

            return if (checkBattery) {
                when {
                    value <= 3.4f -> 0
                    value <= 3.5473f -> 10
                    value <= 3.5966f -> 20
                    value <= 3.6320f -> 30
                    value <= 3.6548f -> 40
                    value <= 3.6982f -> 50
                    value <= 3.7344f -> 60
                    value <= 3.7946f -> 70
                    value <= 3.8687f -> 80
                    value <= 3.9561f -> 90
                    value <= 4.1160f -> 95
                    else -> 100
                }
            } else {
                100
            }
        }
    }
}
