/*
 * Fixed app settings: the dev flag that gates Utils.log, service base URLs, the User-Agent string
 * and ad unit identifiers.
 */
package com.garnedex.whatscap2.core

import android.os.Build

object Constants {
    val IS_DEV = false
    private val HOST_URL = "https://api.service.example"
    private val LOGIN_HOST = "https://auth.service.example"

    /**
     * Declared var so the login and API hosts can be reassigned at runtime; BASE_URL appends the
     * v2 path.
     */
    var LOGIN_HOST_URL = LOGIN_HOST
    var BASE_URL = "$HOST_URL/v2"

    /**
     * Built once, when Constants is first accessed.
     */
    val USER_AGENT = "Whatscap/9.3 Android/${Build.VERSION.RELEASE} ${Build.MANUFACTURER}/${Build.MODEL}"

    private val ADMOB_APP_ID = "ADMOB_APP_ID_PLACEHOLDER"
    private val ADMOB_FEED_BANNER_UNITID = "ADMOB_FEED_BANNER_UNIT_ID_PLACEHOLDER"
    private val ADMOB_VOTE_BOTTOM_BANNER_UNITID = "ADMOB_VOTE_BOTTOM_BANNER_UNIT_ID_PLACEHOLDER"
    val ADMOB_INTERSTITIAL_UNITID = "ADMOB_INTERSTITIAL_UNIT_ID_PLACEHOLDER"

    private val ADCONTROL_BANNER_SID = "ADCONTROL_BANNER_SID_PLACEHOLDER"
    val ADCONTROL_CELLAD_SID = "ADCONTROL_CELLAD_SID_PLACEHOLDER"
    val ADCONTROL_CRAZY_SID = "ADCONTROL_CRAZY_SID_PLACEHOLDER"
}
