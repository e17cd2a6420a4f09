/*
 * One Robolectric test starts the Kotlin app against a StubServer. It follows LaunchActivity to
 * MainActivity and waits for the shares feed, taking a screenshot at the launch screen and at the
 * main screen. The companion's launch, toMain and feed are the steps, each working on what the one
 * before returns. The server is stopped in a finally block, whatever fails.
 */
package start

import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.LaunchActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.activity.fragment.ShareListContainerFragment
import com.garnedex.whatscap2.activity.fragment.ShareListFragment
import com.garnedex.whatscap2.core.Constants
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * Starts the Kotlin app as its users do: the launcher opens LaunchActivity, with the replacement
 * server running; the logo animates while /system/property is asked, then MainActivity opens with
 * its five tabs and the feed. Leaves a screenshot of each screen reached in target/start/ and
 * prints the texts shown.
 *
 *   mvn -B test -Dtest=KotlinAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class KotlinAppStart {
    @Test
    fun start() {
        val server = StubServer.start()
        try {
            val launch = launch(server)
            // 300 ms of looper clock in 16 ms frames lets the logo animation run a while before
            // the first screenshot.
            Screens.idleFor(300)
            Screens.show("kotlin-1-launch")
            // toMain's cast is unchecked under erasure: if LaunchActivity starts some other
            // activity, nothing fails inside it, only here, where get() is taken as a
            // MainActivity.
            val main = toMain(launch).get()
            feed(main)
            Screens.idleFor(1000)
            Screens.show("kotlin-2-main")
            val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavigation).menu
            // The bottom bar shows icons only, so the tab titles are printed instead, joined by
            // commas.
            println("   (tabs, icons only: " + (0 until tabs.size()).joinToString(", ") { tabs.getItem(it).title } + ")")
        } finally {
            server.stop()
        }
    }

    companion object {
        /** LaunchActivity as the launcher opens it, the app pointed at [server]. */
        fun launch(server: StubServer): ActivityController<LaunchActivity> {
            // Both are static fields, set before the activity is built, since setup already runs
            // LaunchActivity's onCreate.
            Constants.BASE_URL = server.baseUrl()
            Constants.LOGIN_HOST_URL = server.loginHostUrl()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchActivity::class.java.name)
            return Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        }

        /** Lets the logo animation and /system/property finish, then opens what LaunchActivity starts. */
        @Suppress("UNCHECKED_CAST")
        fun toMain(launch: ActivityController<LaunchActivity>) =
            checkNotNull(Screens.follow(launch)) { "LaunchActivity opened nothing" } as ActivityController<MainActivity>

        /** The feed list of the shares tab, once it holds shares from the server. */
        fun feed(main: MainActivity): ShareListFragment {
            var list: ShareListFragment? = null
            // Everything is read again each frame, since the pager's fragments and the feed's rows
            // appear over several frames; the default limit is 10 s of real time.
            check(Screens.idleUntil {
                val container = main.pagerAdapter.getRegisteredFragment(MainActivity.TAB_SHARES) as ShareListContainerFragment
                list = container.viewPagerAdapter?.getRegisteredFragment(container.viewPager.currentItem) as? ShareListFragment
                // Elvis binds tighter than the comparison, so a missing fragment, view or
                // RecyclerView counts as zero rows and the wait goes on.
                list?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.childCount ?: 0 > 0
            }) { "no feed" }
            // list is non-null here: the check passes only after list was set to a fragment whose
            // RecyclerView had rows.
            return list!!
        }
    }
}
