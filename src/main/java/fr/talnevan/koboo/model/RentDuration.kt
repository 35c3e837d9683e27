/*
 * Stores one rental duration option as a Realm object that can also be passed between Android
 * components in a Parcel. The duration is a count of a unit named by type. price() picks the
 * electric or mechanical total and, for monthly payment, divides it by monthCount().
 */
package fr.talnevan.koboo.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class RentDuration(
    @PrimaryKey
    var id: String? = null,

    var type: String? = "",
    var count: Int = 1,
    var can_be_paid_monthly: Boolean = false,
    var is_enabled: Boolean = false,

    var is_mechanical_available: Boolean = false,
    var mechanical_price: Int? = null,

    var is_electric_available: Boolean = false,
    var electric_price: Int? = null
) : RealmModel, Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readInt()
    )

    /**
     * Returns null when the chosen kind has no price, or when a monthly price is asked for but
     * monthly payment is not allowed.
     */
    fun price(isElectric: Boolean, isPaidMonthly: Boolean = false): Int? {
        val price = if (isElectric) {
            this.electric_price
        } else {
            this.mechanical_price
        } ?: return null


        // Integer division truncates, so a total of 1000 over 3 months gives 333.
        if (isPaidMonthly) {
            if (!this.can_be_paid_monthly) {
                return null
            }

            // Monthly price is the total price spread over the duration in months
            return price / monthCount()
        } else {
            return price
        }
    }

    /**
     * A count of 2 with the year type gives 24. Any other type returns the count unchanged.
     */
    fun monthCount(): Int {
        val count = this.count

        return if (this.type == DurationUnit.YEAR.WSString) {
            count * 12
        } else {
            count
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeInt(count)
        // Each Boolean goes in as one byte, 1 for true, and is read back as true when non-zero.
        parcel.writeByte(if (can_be_paid_monthly) 1 else 0)
        parcel.writeByte(if (is_enabled) 1 else 0)
        parcel.writeByte(if (is_mechanical_available) 1 else 0)
        parcel.writeInt(mechanical_price ?: 0)
        parcel.writeByte(if (is_electric_available) 1 else 0)
        parcel.writeInt(electric_price ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RentDuration> {
        override fun createFromParcel(parcel: Parcel): RentDuration {
            return RentDuration(parcel)
        }

        override fun newArray(size: Int): Array<RentDuration?> {
            return arrayOfNulls(size)
        }
    }
}
