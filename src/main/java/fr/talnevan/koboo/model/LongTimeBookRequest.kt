/*
 * Mutable, parcelable request for a long rental, filled in step by step and passed between Android
 * components; its price comes from the chosen duration and bike type.
 */
package fr.talnevan.koboo.model

import android.os.Parcel
import android.os.Parcelable
import fr.talnevan.koboo.model.geovelo.BikeType

data class LongTimeBookRequest(
        var startDate: Long?=null,
        var duration: RentDuration?=null,
        var bikeType: String?=null,
        var siteId: String?= null,
        var contractLink: String?=null,
        var isReservation : Boolean = false,
        var  isPaiedMonthly :Boolean = false
) :Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them, so any reordering in one must
     * be mirrored in the other.
     */
    constructor(parcel: Parcel) : this(
            parcel.readValue(Long::class.java.classLoader) as? Long,
            parcel.readParcelable(RentDuration::class.java.classLoader),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte(),
            parcel.readByte() != 0.toByte()) {
    }

    /**
     * Returns null when bikeType or duration is unset; a type equal to ELECTRICAL's name asks the
     * duration for the electric rate, using the argument rather than the isPaiedMonthly property.
     */
    fun price(isPaiedMonthly: Boolean): Int? {
        return bikeType?.let { type ->
            duration?.price(type == BikeType.ELECTRICAL.name, isPaiedMonthly)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue keeps a null startDate distinct from a real value.
        parcel.writeValue(startDate)
        parcel.writeParcelable(duration, flags)
        parcel.writeString(bikeType)
        parcel.writeString(siteId)
        parcel.writeString(contractLink)
        parcel.writeByte(if (isReservation) 1 else 0)
        parcel.writeByte(if (isPaiedMonthly) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LongTimeBookRequest> {
        override fun createFromParcel(parcel: Parcel): LongTimeBookRequest {
            return LongTimeBookRequest(parcel)
        }

        override fun newArray(size: Int): Array<LongTimeBookRequest?> {
            return arrayOfNulls(size)
        }
    }
}
