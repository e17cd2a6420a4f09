/*
 * Base directory entry that Gson fills by field name and that can be passed in a Parcel. Only
 * dirId and name are written to the Parcel, so after unparceling, thumbnail and type fall back to
 * null and Unknown.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

open class Directory () : Parcelable {

    @SerializedName("dir_id")
    private var dirId: String = ""

    @SerializedName("name")
    var name: String = ""
        private set

    @SerializedName("thumbnail")
    var thumbnail: Media? = null
        private set

    @SerializedName("type")
    private var type: DirectoryType = DirectoryType.Unknown

    /**
     * Reads values in the order writeToParcel writes them: dirId, then name.
     */
    constructor(parcel: Parcel) : this() {
        dirId = parcel.readString()
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(dirId)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Every parcel is rebuilt as a plain Directory through the Parcel constructor.
     */
    companion object CREATOR : Parcelable.Creator<Directory> {
        override fun createFromParcel(parcel: Parcel): Directory {
            return Directory(parcel)
        }

        override fun newArray(size: Int): Array<Directory?> {
            return arrayOfNulls(size)
        }
    }
}
