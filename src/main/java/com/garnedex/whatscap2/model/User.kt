/*
 * Holds a user record from JSON, mapped through Gson field names, and moves it across a Parcel.
 * The Parcel constructor reads values in the same order writeToParcel writes them. Status travels
 * as an enum ordinal, and metaData travels as a Serializable map.
 */
package com.garnedex.whatscap2.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class User(@SerializedName("user_id") val userId: Int,
                @SerializedName("nickname") val nickname: String,
                @SerializedName("status") private val status: UserStatus,
                @SerializedName("email") private val email: String?,
                @SerializedName("meta_data") private val metaData: HashMap<String, Any>?): Parcelable, Serializable {
    /**
     * The int read for status is used as an index into UserStatus.values(), so it has to be an
     * ordinal written by writeToParcel.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            UserStatus.values()[source.readInt()],
            source.readString(),
            source.readSerializable() as HashMap<String, Any>?) {
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(userId)
        dest.writeString(nickname)
        // The ordinal depends on the order of UserStatus constants, so reordering them changes
        // what parcelled values mean.
        dest.writeInt(status.ordinal)
        dest.writeString(email)
        dest.writeSerializable(metaData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(source: Parcel): User {
                return User(source)
            }

            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }
    }
}
