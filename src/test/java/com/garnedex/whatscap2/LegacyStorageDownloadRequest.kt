/*
 * Lets an app whose target SDK is below Q download into any folder of the public external storage,
 * where Robolectric's own shadow would refuse anything outside the standard directories. For a
 * target of Q or above it defers to the parent shadow unchanged. Otherwise it resolves the public
 * directory, creates it when absent, and sets the destination through the parent's
 * setDestinationFromBase.
 */
package com.garnedex.whatscap2

import android.app.DownloadManager
import android.os.Build
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDownloadManager

/**
 * A download's public directory as a device treats it (robolectric.properties names this shadow):
 * an app in legacy storage (targetSdkVersion under 29, as the manifest says) may use any folder there,
 * the standard-directory rule being scoped storage's. Robolectric's own shadow applies that rule to
 * every app.
 */
@Implements(DownloadManager.Request::class)
class LegacyStorageDownloadRequest : ShadowDownloadManager.ShadowRequest() {
    @RealObject
    private lateinit var request: DownloadManager.Request

    @Implementation
    override fun setDestinationInExternalPublicDir(dirType: String, subPath: String): DownloadManager.Request {
        if (RuntimeEnvironment.getApplication().applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q) {
            return super.setDestinationInExternalPublicDir(dirType, subPath)
        }
        val dir = Environment.getExternalStoragePublicDirectory(dirType)
        // A folder that is neither present nor creatable fails the call at once, before any
        // destination is set.
        if (!dir.isDirectory && !dir.mkdirs()) throw IllegalStateException("Unable to create directory: " + dir.absolutePath)
        setDestinationFromBase(dir, subPath)
        // The real Request, not this shadow, is returned, so that callers can chain further
        // Request setters on it.
        return request
    }
}
