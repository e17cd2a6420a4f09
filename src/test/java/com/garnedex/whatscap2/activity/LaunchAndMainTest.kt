/*
 * Drives the app's start from the launch screen into MainActivity against the test server, then
 * works MainActivity's bottom tabs. The first test waits for both the launch animation flag and
 * the API flag before asking for the switch to main. It then checks that the launch screen is
 * destroyed and starts nothing more. The second test taps tab views by index and reads the pager's
 * page after each tap. It also checks that the profile and create tabs, while logged out, start
 * LoginActivity without moving the pager.
 */
package com.garnedex.whatscap2.activity

import android.view.View
import android.view.ViewGroup
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.core.Config
import kotlinx.android.synthetic.main.activity_main.mainViewPager
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.KotlinAppStart
import start.Screens

/** The app's start, as KotlinAppStart takes it. */
class LaunchAndMainTest : KotlinJobTest() {
    @Test
    fun launchShowsTheLogoThenOpensMainWithTheServersDirectories() {
        val launch = KotlinAppStart.launch(server)
        // The logo must be shown right after launch, before any idling lets the launch screen move
        // on.
        assertTrue(launch.get().findViewById<View>(R.id.logo).isShown)
        idleUntil { launch.get().isAnimEnd && launch.get().isApiEnd }
        Thread.sleep(200) // the main thread busy for a few of the launch timer's ticks
        assertEquals(MainActivity::class.java, KotlinAppStart.toMain(launch).get().javaClass)
        assertTrue(launch.get().isDestroyed)
        Screens.idleFor(100)
        // Idling after the switch lets any later timer tick run. A second start of MainActivity
        // would show up here as a further started activity, so null proves the switch happened
        // once.
        assertNull("MainActivity opened once", shadowOf(launch.get()).nextStartedActivity)
        // Config.directoryList is filled from the server's directory_list property; the two are
        // compared name by name and in order.
        assertEquals(serverList("/system/property", key = "directory_list").map { it["name"].asString }, Config.directoryList.map { it.name })
    }

    @Test
    fun mainHasFiveTabsThatTurnItsPages() {
        val main = startMain()
        val nav = main.findViewById<BottomNavigationViewEx>(R.id.bottomNavigation)
        // The navigation view's first child holds one view per menu item, so a tab index is also a
        // child index.
        val items = nav.getChildAt(0) as ViewGroup
        assertEquals(5, items.childCount)
        fun tap(tab: Int) {
            items.getChildAt(tab).performClick()
            Screens.idleFor(100)
        }

        tap(MainActivity.TAB_SEARCH)
        assertEquals(MainActivity.TAB_SEARCH, main.mainViewPager.currentItem)
        assertTrue(Screens.texts().containsAll(Config.directoryList.map { it.name }))

        tap(MainActivity.TAB_SETTINGS)
        assertEquals(MainActivity.TAB_SETTINGS, main.mainViewPager.currentItem)
        assertTrue(Screens.texts().contains(main.getString(R.string.setting_login)))

        // logged out, the profile and create tabs open the login page and leave the page as it is
        tap(MainActivity.TAB_PROFILE)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        tap(MainActivity.TAB_CREATE_SHARE)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // A refused tab changes neither the pager's page nor the selected navigation item; both
        // stay on settings.
        assertEquals(MainActivity.TAB_SETTINGS, main.mainViewPager.currentItem)
        assertEquals(R.id.action_settings, nav.selectedItemId)

        // Back from another tab returns to the shares tab instead of finishing the activity.
        main.onBackPressed()
        Screens.idleFor(100)
        assertEquals(MainActivity.TAB_SHARES, main.mainViewPager.currentItem)
        assertEquals(R.id.action_main, nav.selectedItemId)
        assertTrue(!main.isFinishing)
    }
}
