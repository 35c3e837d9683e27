/*
 * Holds the user's profile fields as nullable strings and makes them Parcelable. The Parcel
 * constructor reads the seven strings in exactly the order that writeToParcel writes them.
 * Reordering either side without the other would swap fields, for example a city read back as the
 * address.
 */
package fr.talnevan.koboo.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The user's record under users/{uid} in the Firebase database; every field has a default so the
 * database can build it with no arguments.
 */
data class User(
        var email: String? = null,
        var lastname: String? = null,
        var firstname: String? = null,
        var mobile: String? = null,
        var zipCode: String? = null,
        var address: String? = null,
        var city: String? = null
) : Parcelable {

    /**
     * readString may give null for each field, which fits the nullable properties.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        parcel.writeString(lastname)
        parcel.writeString(firstname)
        parcel.writeString(mobile)
        parcel.writeString(zipCode)
        parcel.writeString(address)
        parcel.writeString(city)
    }

    override fun describeContents(): Int = 0

    /**
     * It must be named CREATOR under Android's Parcelable contract, so that the framework finds it
     * when it rebuilds a User from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<User> {
        override fun createFromParcel(parcel: Parcel): User = User(parcel)

        override fun newArray(size: Int): Array<User?> = arrayOfNulls(size)
    }
}
