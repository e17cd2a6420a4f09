package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/**
 * What the Kotlin app's job tests share: a fresh replacement server per test, the app pointed at
 * it, the start from LaunchActivity, and waiting for answers that arrive on worker threads.
 */
abstract class KotlinJobTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        Constants.BASE_URL = server.baseUrl()
        Constants.LOGIN_HOST_URL = server.loginHostUrl()
        App.currentUser = null // a static: left over from the test before
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper (clock included) until [done], or fails after 10 s. */
    fun idleUntil(what: String = "the screen", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue("waited in vain for $what", done())
    }

    /** A stored login as App.handleLogin leaves it (seed user 1 is 小明, token-ming). */
    fun login(userId: Int = 1, nickname: String = "小明", token: String = "token-ming") =
        App.handleLogin(JSONObject(mapOf("user_id" to userId, "nickname" to nickname, "status" to "active")), token)

    /** The activity that [from] started last, built from its intent and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        var intent: Intent? = null
        idleUntil("${cls.simpleName} to start") {
            intent = intent ?: shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == cls.name }
            intent != null
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The program's start: LaunchActivity, then the MainActivity it opens. */
    fun startMain(): MainActivity = next(Robolectric.buildActivity(LaunchActivity::class.java).setup().get(), MainActivity::class.java)

    /** Visible views under [root] whose text is [text]. */
    fun withText(root: View, text: String): List<TextView> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView && root.text.toString() == text -> listOf(root)
        root is ViewGroup -> (0 until root.childCount).flatMap { withText(root.getChildAt(it), text) }
        else -> emptyList()
    }

    /** Scrolls [list] down, as a finger would, until a visible view shows [text]. */
    fun scrollTo(list: RecyclerView, text: String): TextView {
        idleUntil("$text in the list") {
            withText(list, text).isNotEmpty() || run { list.scrollBy(0, list.height / 3); false }
        }
        return withText(list, text).first()
    }

    /** The list row (RecyclerView or ListView child) that holds [view]. */
    fun rowOf(view: View): View {
        var row = view
        while (row.parent !is RecyclerView && row.parent !is AbsListView) row = row.parent as View
        return row
    }

    /** Clicks the list row that holds [view]. */
    fun tapRow(view: View) {
        rowOf(view).performClick()
        idleUntil { true }
    }

    /** A finger's tap (down, up; held a second for a long press) on the middle of [view], sent through its window. */
    fun touch(view: View, long: Boolean = false) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
            if (long && action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        idleUntil { true }
    }
}
