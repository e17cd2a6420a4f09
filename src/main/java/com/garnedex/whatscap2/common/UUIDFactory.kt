/*
 * Builds an id string from the device's ANDROID_ID, falling back to a random UUID.
 */
package com.garnedex.whatscap2.common

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

/**
 * A device id: a name-based UUID of the device's ANDROID_ID, or a random one where there is none
 * (or only the id that many devices share).
 */
class UUIDFactory(private val context: Context) {
    @SuppressLint("HardwareIds")
    fun make(): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null or empty id, or one equal to SHARED_ANDROID_ID, gets a fresh random UUID, so such
        // devices get a different string on every call.
        return if (androidId.isNullOrEmpty() || androidId == SHARED_ANDROID_ID) {
            UUID.randomUUID().toString()
        } else {
            // nameUUIDFromBytes gives a version 3, MD5-based UUID, so the same ANDROID_ID always
            // gives the same string.
            UUID.nameUUIDFromBytes(androidId.toByteArray(Charsets.UTF_8)).toString()
        }
    }

    companion object {
        private const val SHARED_ANDROID_ID = "9774d56d682e549c"
    }
}
