/*
 * Persists the app's string settings in a private SharedPreferences file, and keeps a
 * most-recent-first list of up to 10 media ids packed into one delimited string. Every setter
 * writes with apply, so later reads see the change at once while the disk write happens
 * asynchronously. Getters return an empty string when a key is missing. addRecentUsedMedia reads
 * through getRecentUsedMedia, reorders the list and stores it back via rawRecentUsedMedia.
 */
package com.garnedex.whatscap2.core

import android.content.Context
import android.content.SharedPreferences

class Prefs (context: Context) {
    private val PREFS_FILENAME = "com.garnedex.whatscap2.prefs"

    private val SYSTEM_PROPERTY = "wtc2_system_property"
    private val UUID = "wtc2_uuid"
    private val USER = "wtc2_user"
    private val USER_ID = "wtc2_userId"
    private val TOKEN = "wtc2_token"
    private val RECENT_USED_MEDIA = "recent_used_media"

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Only writes the value; this class has no matching getter for it.
     */
    fun setSystem_property (value: String) {
        prefs.edit().putString(SYSTEM_PROPERTY, value).apply()
    }

    var uuid: String
    get() = prefs.getString(UUID,"")
    set(value) = prefs.edit().putString(UUID,value).apply()

    var user: String
    get() = prefs.getString(USER,"")
    set(value) = prefs.edit().putString(USER,value).apply()

    var userId: String
    get() = prefs.getString(USER_ID,"")
    set(value) = prefs.edit().putString(USER_ID,value).apply()

    var token: String
    get() = prefs.getString(TOKEN,"")
    set(value) = prefs.edit().putString(TOKEN,value).apply()

    var rawRecentUsedMedia: String
    get() = prefs.getString(RECENT_USED_MEDIA,"")
    set(value) = prefs.edit().putString(RECENT_USED_MEDIA,value).apply()

    fun addRecentUsedMedia(mediaId: String) {
        val list = getRecentUsedMedia()

        // Removing an existing copy first keeps each id in the list once: adding b to [a, b, c]
        // gives [b, a, c].
        val index = list.indexOf(mediaId)
        if (index != -1) {
            list.removeAt(index)
        }
        list.add(0, mediaId)

        // Each call adds one id, so dropping the last entry keeps the list at 10 or fewer.
        if (list.size > 10) {
            list.removeAt(list.size - 1)
        }
        var i = 0
        val str = buildString {
            list.forEach {
                this.append(it)
                // The post-increment puts the separator only between items: for three ids it
                // follows the first and the second.
                if (i++ < list.size -1) this.append("%x0808x%")
            }
        }
        rawRecentUsedMedia = str
    }

    fun getRecentUsedMedia(): ArrayList<String> {
        // Blank text is checked first because splitting it would give a list holding one empty
        // entry.
        return if (rawRecentUsedMedia.isBlank()) arrayListOf<String>()
        else rawRecentUsedMedia.split(Regex("%x0808x%")).toCollection(arrayListOf<String>())
    }
}
