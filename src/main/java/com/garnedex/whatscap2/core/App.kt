/*
 * Application subclass that builds process-wide state in onCreate and exposes it through its
 * companion: the instance, Prefs, the current user and an ads provider. Login and logout helpers
 * keep currentUser and the stored user, token and id in step. getUUID derives a device id once and
 * caches it in Prefs. Companion members that touch prefs or instance fail until onCreate has
 * assigned them.
 */
package com.garnedex.whatscap2.core

import android.app.Application
import android.os.Build
import android.os.StrictMode
import android.support.v7.app.AppCompatDelegate
import android.util.DisplayMetrics
import com.garnedex.whatscap2.common.AdsProvider
import com.garnedex.whatscap2.common.UUIDFactory
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.User
import com.garnedex.whatscap2.model.UserStatus
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.stetho.Stetho
import com.google.gson.Gson
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.windowManager
import org.json.JSONObject

open class App: Application(), AnkoLogger {

    companion object {
        lateinit var instance: App
        lateinit var prefs: Prefs
        private lateinit var adsFactory: AdsProvider

        val adsProvider: AdsProvider get() = adsFactory

        var currentUser: User? = null

        fun isLoggingIn(): Boolean {
            return currentUser != null
        }

        fun handleLogin(userObj: JSONObject, userToken: String) {
            val userJSON = userObj.toString()
            // The raw JSON is kept in prefs.user so onCreate can restore the same user on the next
            // start.
            currentUser = Gson().fromJson(userJSON, User::class.java)
            prefs.user = userJSON
            prefs.token = userToken
            prefs.userId = currentUser?.userId.toString()
        }

        fun handleTempLogin(userId: String, userToken: String) {
            // Integer.parseInt throws NumberFormatException for a non-numeric id; prefs.user is
            // left as it was.
            currentUser = User(Integer.parseInt(userId), "", UserStatus.Active, null, null)
            prefs.userId = userId
            prefs.token = userToken
        }

        fun handleLogout() {
            // userId and uuid stay stored.
            prefs.user = ""
            prefs.token = ""
            currentUser = null
        }

        fun getUUID(): String {
            if (prefs.uuid.isEmpty()) {
                val uuid = UUIDFactory(instance.applicationContext).make()
                // Stores the SHA-1 hex of the generated id; later calls return this cached value.
                prefs.uuid = Utils.sha1(uuid)
            }
            return prefs.uuid
        }
    }

    override fun onCreate() {
        // Assigned before super.onCreate so anything reached from there can use instance and
        // prefs.
        instance = this
        prefs = Prefs(applicationContext)
        super.onCreate()
        Stetho.initializeWithDefaults(this)

        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = resources.displayMetrics.density
        Config.Density = density
        Config.ScreenWidth = outMetrics.widthPixels
        Config.ScreenHeight = outMetrics.heightPixels
        // Example: 1080 pixels at density 3.0 gives 360 dp.
        Config.ScreenWidthDip = outMetrics.widthPixels / density
        Config.ScreenHeightDip = outMetrics.heightPixels / density

        if (!prefs.user.isBlank()) {
            currentUser = Gson().fromJson(prefs.user, User::class.java)
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Install an empty VM policy so file:// URIs can be shared
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure()
        }

        Fresco.initialize(this,
                ImagePipelineConfig.newBuilder(this)
                        .setDownsampleEnabled(true)
                        .build())
        // Created last, so adsProvider throws if it is read before onCreate finishes.
        adsFactory = AdsProvider()
    }
}
