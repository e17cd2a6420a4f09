/*
 * Covers signing in through the server's login web page, cancelling another login route, logging
 * out from two places, and the settings list. The login test loads the page and posts the form
 * itself to get the wc2app callback URL. It then hands that URL to the WebView client, so
 * LoginActivity fetches the user, stores the token and user in prefs and finishes with RESULT_OK.
 * MainActivity, given that result, restarts through LaunchActivity, and both logout paths do the
 * same. The settings test seeds a cache file, reads sizes off the screen, flips the GIF autoplay
 * switch and sends the contact form to a mail intent.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.SettingsFragment
import com.garnedex.whatscap2.core.App
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import start.Screens
import start.Screens.withText
import java.io.File

/** Login through the server's page, logout and the settings tab. */
class LoginSettingsTest : KotlinJobTest() {
    /** The page's form post, as the WebView would send it; its answer leads to wc2app://login_success?… */
    private fun postLoginForm(email: String, password: String): String {
        val form = FormBody.Builder().add("email", email).add("password", password).build()
        val page = OkHttpClient().newCall(Request.Builder().url(server.loginHostUrl() + "/login").post(form).build()).execute().body()!!.string()
        // The success link sits HTML-escaped in an href of the answer page; turning &amp; back
        // into & gives the URL as a browser would follow it. A page without such a link fails at
        // the !!.
        return Regex("href=\"(wc2app://[^\"]+)\"").find(page)!!.groupValues[1].replace("&amp;", "&")
    }

    @Test
    fun loginThroughTheServersPage() {
        val main = startMain()
        main.findViewById<View>(R.id.action_profile).performClick()
        val login = next(main, LoginActivity::class.java)
        val web = shadowOf(login.findViewById<WebView>(R.id.webView))
        // The URL's fragment is a fixed prefix, App.getUUID() and a fixed suffix; the test builds
        // the expected value the same way.
        assertEquals(server.loginHostUrl() + "/login#FROMAPPANDR:" + App.getUUID() + ":wcoapp_and", web.lastLoadedUrl)
        // Runs the client's page-start and page-finish callbacks, as a real load would, before the
        // success URL arrives.
        web.performSuccessfulPageLoadClientCallbacks()

        val success = postLoginForm("ming@example.com", "ming1234")
        // True means the client handles the wc2app URL itself instead of letting the WebView load
        // it.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(login.findViewById(R.id.webView), success))
        // The user fetch finishes after this call returns, so the test idles until LoginActivity
        // is finishing.
        idleUntil("the /me answer") { login.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals("小明", App.currentUser!!.nickname)
        assertEquals("token-ming", App.prefs.token)
        assertTrue(App.prefs.user.contains("ming@example.com"))

        // Hands LoginActivity's OK result back to MainActivity's pending request; MainActivity
        // answers by starting LaunchActivity.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(LaunchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun facebookLoginCancelledKeepsTheLoginPage() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val view = login.findViewById<WebView>(R.id.webView)
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, LoginActivity.LOGIN_FACEBOOK))
        shadowOf(login).callOnActivityResult(64206, Activity.RESULT_CANCELED, null) // the login screen's answer on cancel
        // The cancelled result leaves LoginActivity open on its page.
        assertFalse(login.isFinishing)
    }

    @Test
    fun logoutFromSettingsAndProfile() {
        login()
        val main = startMain()
        main.findViewById<View>(R.id.action_settings).performClick()
        val root = main.window.decorView
        // The logged-in line is filled in after the page shows, so the test waits for the text
        // instead of checking at once.
        idleUntil { withText(root, "已登入： 小明").isNotEmpty() }
        Screens.tap("登出")
        confirm()
        // Logout completes asynchronously; App.isLoggingIn() turns false when it is done, and by
        // then the stored token is empty.
        idleUntil("the logout") { !App.isLoggingIn() }
        assertEquals("", App.prefs.token)
        assertEquals(LaunchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // the profile's menu
        login()
        val again = startMain()
        again.findViewById<View>(R.id.action_profile).performClick()
        // The profile tab shows profile content whose options menu holds the logout item.
        shadowOf(again).clickMenuItem(R.id.action_logout)
        confirm() // a new dialog: the first one is gone
        idleUntil("the logout") { !App.isLoggingIn() }
        assertEquals(LaunchActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsShowAndChange() {
        // 1536 bytes in the external cache dir shows as 1.5 KB, since 1536 / 1024 = 1.5.
        File(org.robolectric.RuntimeEnvironment.getApplication().externalCacheDir, "cached.jpg").writeBytes(ByteArray(1536))
        val main = startMain()
        main.findViewById<View>(R.id.action_settings).performClick()
        val root = main.window.decorView
        idleUntil { withText(root, "目前快取： 1.5 KB").isNotEmpty() }
        val settings = (main.pagerAdapter.getRegisteredFragment(MainActivity.TAB_SETTINGS) as SettingsFragment).listView
        // Scrolling to the version row proves the list reaches its last rows; the return to
        // position 0 brings the cache row back into view for the tap.
        scrollTo(settings, "版本 9.3")
        settings.scrollToPosition(0)
        Screens.tap("清除快取")
        idleUntil("the cache emptied") { withText(root, "目前快取： 0 Bytes").isNotEmpty() }

        val wifiOnly = withText(root, "只在 Wi-Fi 下自動播放").first()
        assertTrue(wifiOnly.isEnabled)
        Screens.tap("自動播放 GIF")
        // Turning autoplay off disables the Wi-Fi-only row and stores false under
        // setting_auto_play_gifs.
        idleUntil("the switch") { !wifiOnly.isEnabled }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("setting_auto_play_gifs", true))

        Screens.tap("聯絡我們")
        // The contact form is a view added straight to the window manager, so the newest added
        // view is the form.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views.last()
        popup.findViewById<View>(R.id.confirmBtn).performClick()
        // An empty subject and description are refused with a toast, and no intent is started.
        assertEquals("請填寫主旨和內容", ShadowToast.getTextOfLatestToast())
        popup.findViewById<EditText>(R.id.contactusSubject).setText("意見")
        popup.findViewById<EditText>(R.id.contactusDescription).setText("好用")
        popup.findViewById<View>(R.id.confirmBtn).performClick()
        // The mail intent comes wrapped in a chooser, so the test reads the inner intent from
        // EXTRA_INTENT.
        val email = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:contact@mail.example", email.dataString)
        assertEquals("意見", email.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
