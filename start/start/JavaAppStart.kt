/*
 * One Robolectric test launches the Java app against a StubServer and takes four screenshots on
 * the way. Its steps live in the companion so that other tests can reuse them. launch points the
 * app at the server and builds MainActivity. home waits for the tab lists, firstRun answers the
 * first-run dialogs, and shownList finds the visible list. The test calls them in that order and
 * stops the server in a finally block, whatever fails.
 */
package start

import android.content.Intent
import android.graphics.Rect
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import com.garnedex.whatscap2.ImageListFragment
import com.garnedex.whatscap2.MainActivity
import com.garnedex.whatscap2.R
import com.handmark.pulltorefresh.library.PullToRefreshListView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.StubServer

/**
 * Starts the Java app as its users do: the launcher opens MainActivity (MainActivity.java), with
 * the replacement server answering the app's hosts (as the http proxy). The loading dialog stays
 * while the nine start-up loads run; then the home tabs (Hot | New | Recommend | the server's
 * custom tab | Bookmarks) show photo lists from the server, under the adult-filter question and
 * the interstitial ad of a first run. Leaves a screenshot of each screen reached in target/start/
 * and prints the texts shown.
 *
 *   mvn -B test -Dtest=JavaAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rHK-w360dp-h640dp-xhdpi")
class JavaAppStart {
    @Test
    fun start() {
        val server = StubServer.start()
        try {
            // Hold and release bracket the launch and the loading screenshot; release comes before
            // home, whose wait can only end once the server answers.
            server.hold()
            val main = launch(server).get()
            // 300 ms of looper clock, 19 frames of 16 ms, lets the loading dialog come up before
            // it is drawn.
            Screens.idleFor(300)
            Screens.show("java-1-loading")
            server.release()
            home(main)
            Screens.show("java-2-first-run")
            firstRun(main, true)
            // scrollListBy moves by 900 pixels, not dp; at xhdpi that is 450 dp.
            shownList(main).scrollListBy(900) // down to the first photo's caption
            Screens.idleFor(500)
            Screens.show("java-3-home")
            main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START, false) // its slide stalls under Robolectric
            Screens.idleFor(300)
            Screens.show("java-4-drawer")
        } finally {
            server.stop()
        }
    }

    companion object {
        /** MainActivity as the launcher opens it, the app's hosts pointed at [server]. */
        @JvmStatic
        fun launch(server: StubServer): ActivityController<MainActivity> {
            // This comes before setup, because setup already runs the activity's onCreate and
            // anything it asks for on the way.
            server.useAsHttpProxy()
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
            // setup() takes the activity through create, start, postCreate, resume and visible in
            // one call.
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }

        /** Waits until the start-up loads are done and every photo list of the tabs has its answer. */
        @JvmStatic
        fun home(main: MainActivity) = check(Screens.idleUntil(20000) { listsLoaded(main) }) { "no home tabs" }

        /** Answers a first run's questions over the home tabs: the interstitial ad closed, the adult filter on or off. */
        @JvmStatic
        fun firstRun(main: MainActivity, filterOn: Boolean) {
            // tap searches the topmost window first, so the ad's cancel button is found above the
            // filter question.
            Screens.tap(main.getString(R.string.btnCancel)) // the ad
            Screens.tap(main.getString(if (filterOn) R.string.filter_msg_yes else R.string.filter_msg_no))
        }

        /** The photo list of the tab shown. */
        @JvmStatic
        fun shownList(main: MainActivity): ListView = main.supportFragmentManager.fragments.filterIsInstance<ImageListFragment>()
            .map { it.view!!.findViewById<PullToRefreshListView>(R.id.pull_to_refresh_listview).refreshableView }.single { it.getGlobalVisibleRect(Rect()) }

        /** The image lists of [main]'s tabs, when there are some and each shows rows or its message. */
        @JvmStatic
        fun listsLoaded(main: MainActivity): Boolean {
            // Fragments whose view is not created yet are dropped, and an empty result keeps the
            // wait going, so an activity before its tabs exist never counts as loaded.
            val lists = main.supportFragmentManager.fragments.filterIsInstance<ImageListFragment>().mapNotNull { it.view }
            // A tab counts as answered when its error view shows, or when its list or grid has an
            // adapter. The list id names a PullToRefreshListView, which is no AdapterView, so the
            // ListView inside it is read instead.
            return lists.isNotEmpty() && lists.all { list ->
                list.findViewById<View>(R.id.llErrorView).visibility == View.VISIBLE ||
                    listOf(R.id.pull_to_refresh_listview, R.id.gvImagesList).any {
                        (list.findViewById<View>(it).let { v -> (v as? AdapterView<*>) ?: (v as PullToRefreshListView).refreshableView }).adapter != null
                    }
            }
        }
    }
}
