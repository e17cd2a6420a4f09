/*
 * Holds the server's version check and the update alert it carries: a forced-update flag, a title,
 * text, button labels and a redirect URL. It is parcelled field by field, and the constructor
 * reads values in the same order writeToParcel writes them.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Version(
    @SerializedName("latest_version") private val latestVersion: Int,
    @SerializedName("is_need_update") val shouldForceUpdate: Boolean,
    @SerializedName("title") val alertTitle: String,
    @SerializedName("content") val alertContent: String,
    @SerializedName("button") val alertButtons: List<String>,
    @SerializedName("url") val redirectURL: String
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readByte() != 0.toByte(),
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(latestVersion)
        parcel.writeByte(if (shouldForceUpdate) 1 else 0)
        parcel.writeString(alertTitle)
        parcel.writeString(alertContent)
        // Read back with createStringArrayList, which rebuilds the button labels as a list.
        parcel.writeStringList(alertButtons)
        parcel.writeString(redirectURL)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * A companion object named CREATOR is exposed as the static CREATOR field that the Parcelable
     * machinery looks up.
     */
    companion object CREATOR : Parcelable.Creator<Version> {
        override fun createFromParcel(parcel: Parcel): Version {
            return Version(parcel)
        }

        override fun newArray(size: Int): Array<Version?> {
            return arrayOfNulls(size)
        }
    }
}
