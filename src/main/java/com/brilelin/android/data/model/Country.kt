/*
 * Holds a country parsed by Gson, with JSON keys mapped through SerializedName, and implements
 * Parcelable so it can travel in Intents or Bundles.
 */
package com.brilelin.android.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Country(
    val name: String,
    @SerializedName("country_code")
    val countryCode: String,
    @SerializedName("country_phone_code")
    val countryPhoneCode: String,
    @SerializedName("qty")
    val count: Int
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Country> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match createFromParcel exactly, or values land in the wrong
     * properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(countryCode)
        parcel.writeString(countryPhoneCode)
        parcel.writeInt(count)
    }

    class Creator : Parcelable.Creator<Country> {
        override fun createFromParcel(parcel: Parcel): Country {
            // Throws NullPointerException if any string reads back as null.
            return Country(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Country?> {
            return arrayOfNulls(size)
        }
    }
}
