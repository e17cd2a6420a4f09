// Stand-in for ExoPlayer r2.6's Util (no registry serves ExoPlayer): the one call the app makes.
package com.google.android.exoplayer2.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object Util {
    /** "name/versionName (Linux;Android release)", the User-Agent of the app's video requests. */
    @JvmStatic
    fun getUserAgent(context: Context, applicationName: String): String {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            "?"
        }
        return "$applicationName/$version (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
