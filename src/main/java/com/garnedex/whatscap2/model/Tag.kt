/*
 * Holds one tag record parsed from JSON through Gson field names, and flattens it into an Android
 * Parcel. The secondary constructor reads fields back in exactly the order writeToParcel writes
 * them, so the two must change together.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Tag(@SerializedName("tag_id") private val tagId: String,
               @SerializedName("name") val name: String,
               @SerializedName("is_adult") private val isAdu: Boolean,
               @SerializedName("no_of_share") val noOfShare: Int,
               @SerializedName("url") private val url: String): Parcelable, Serializable {

    /**
     * Reads fields back in the same order writeToParcel writes them, and turns the stored int back
     * into the adult flag.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            source.readInt() == 1,
            source.readInt(),
            source.readString()) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tagId)
        dest.writeString(name)
        // Parcel stores the flag as an int: 1 is true and 0 is false.
        dest.writeInt(if (isAdu) 1 else 0)
        dest.writeInt(noOfShare)
        dest.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tag> = object : Parcelable.Creator<Tag> {
            override fun createFromParcel(source: Parcel): Tag {
                return Tag(source)
            }

            override fun newArray(size: Int): Array<Tag?> {
                return arrayOfNulls(size)
            }
        }
    }
}
