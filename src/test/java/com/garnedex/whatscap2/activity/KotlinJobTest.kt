/*
 * Base class of every job test: it runs under Robolectric on a fixed 360 x 640 dp xhdpi screen and
 * starts a new StubServer before each test, with the app's Constants pointed at it. After each
 * test it stops the server and resets static switches that would otherwise carry over. Its helpers
 * read the server directly over HTTP, reach screens through the app's real start (KotlinAppStart),
 * and act as a user would with taps, dialogs, scrolling and fake images. Nearly every helper waits
 * through idleUntil, because server answers and image loads finish off the main thread.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.AbsListView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ShareListFragment
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.google.android.gms.ads.AdRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pixelad.AdControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import start.KotlinAppStart
import start.Screens
import start.Screens.withText
import stubserver.StubServer
import java.io.File
import java.time.Duration

/**
 * What every job test of the Kotlin app stands on: a fresh replacement server per test with the
 * app pointed at it, the program's start as KotlinAppStart takes it, waiting (Screens) for answers
 * that arrive on worker threads, and the user's ways through the screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class KotlinJobTest {
    /**
     * Set in startServer before each test; reading it earlier, for example in a field initialiser,
     * would throw.
     */
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer.start()
        // Both URLs are replaced before any activity is built, so every request the app makes in
        // this test goes to this server.
        Constants.BASE_URL = server.baseUrl()
        Constants.LOGIN_HOST_URL = server.loginHostUrl()
        App.currentUser = null // a static: left over from the test before
    }

    @After
    fun stopServer() {
        server.stop()
        AdControl.failLoadsForTest = false // the ad stand-ins' switches, statics too
        AdRequest.failLoadsForTest = false
    }

    /** Runs the main looper (clock included) until [done], or fails after 10 s. */
    fun idleUntil(what: String = "the screen", done: () -> Boolean) = assertTrue("waited in vain for $what", Screens.idleUntil(done = done))

    /** What the server answers at [path], to the user of [token]. */
    fun serverJson(path: String, token: String? = null): JsonObject {
        // The token header is added only when a token is given; otherwise the request is
        // anonymous.
        val request = Request.Builder().url(server.baseUrl() + path).apply { if (token != null) header("X-Token", token) }.build()
        // use closes the response; a body that is not a JSON object makes the parse throw.
        return OkHttpClient().newCall(request).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject }
    }

    /** A list the server holds, under [key]; empty once it has none (NO_MORE_ITEM). */
    fun serverList(path: String, token: String? = null, key: String = "items"): List<JsonObject> =
        serverJson(path, token).getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()

    /** A user who logged in before: the app keeps the server's user (seed user 1 is 小明) and token. */
    fun login(token: String = "token-ming") = App.handleLogin(JSONObject(serverJson("/me", token)["me"].toString()), token)

    /** The program's start: LaunchActivity, then the MainActivity it opens. */
    fun startMain(): MainActivity = KotlinAppStart.toMain(KotlinAppStart.launch(server)).get()

    /** The start up to MainActivity (its controller), with the feed's first (hot) page loaded. */
    fun openFeed(): Pair<ActivityController<MainActivity>, ShareListFragment> =
        KotlinAppStart.toMain(KotlinAppStart.launch(server)).let { it to KotlinAppStart.feed(it.get()) }

    /** The detail screen as a tap on the share's image in the feed opens it (ShareListFragment.openShareDetail). */
    fun openDetail(shareId: Int): ShareDetailActivity {
        val (main, list) = openFeed()
        // A tap on the row's image is what opens the detail screen.
        row(list, shareId).wcImageView.performClick()
        return next(main.get(), ShareDetailActivity::class.java)
    }

    /** The activity of [cls] that [from] started last, built from its intent and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // nextStartedActivity takes the intent off Robolectric's queue on each read, so a match is
        // kept once seen; intents of other classes read before it are discarded.
        var intent: Intent? = null
        idleUntil("${cls.simpleName} to start") {
            intent = intent ?: shadowOf(from).nextStartedActivity?.takeIf { it.component?.className == cls.name }
            intent != null
        }
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The holder of the row at [position], scrolled into view. */
    fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        // Rows that are not laid out have no holder, so the list is scrolled first and the wait
        // lasts until the row is bound.
        scrollToPosition(position)
        idleUntil("row $position") { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!
    }

    /** The feed row of the share, scrolled into view. */
    fun row(list: ShareListFragment, shareId: Int) =
        list.view!!.findViewById<RecyclerView>(R.id.recyclerView).holder(list.listAdapter!!.findShareById(shareId)) as PhotoShareViewHolder

    /** Picks [item] in the popup menu of a feed row. */
    fun menu(list: ShareListFragment, shareId: Int, item: Int) {
        row(list, shareId).actionMenuBtn.performClick()
        idleUntil { ShadowPopupMenu.getLatestPopupMenu() != null }
        // The menu's listener is called directly with the item, instead of clicking in the popup.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }
    }

    /** Scrolls [list] down, as a finger would, until a view shown there has [text]. */
    fun scrollTo(list: RecyclerView, text: String): View {
        idleUntil("$text in the list") {
            // Each failed poll scrolls by a third of the list's height and returns false, so the
            // wait goes on; if the text never shows, idleUntil fails after 10 s.
            withText(list, text).isNotEmpty() || run { list.scrollBy(0, list.height / 3); false }
        }
        return withText(list, text).first()
    }

    /** The list row (RecyclerView or ListView child) that holds [view]. */
    fun rowOf(view: View): View {
        var row = view
        // Walks up the parents; a view outside any list reaches the window's root, whose parent is
        // not a View, and the cast throws.
        while (row.parent !is RecyclerView && row.parent !is AbsListView) row = row.parent as View
        return row
    }

    /** A finger's tap (down, up; held a second for a long press) on the middle of [view], sent through its window. */
    fun touch(view: View, long: Boolean = false) {
        // Window coordinates, because the events go to the root view rather than to [view] itself.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Every event shares the down time; the event time is read afresh, so after a long
            // press the up comes one second later.
            val event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
            // Idling the looper for a second between down and up passes the long-press timeout.
            if (long && action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    /** Waits for a dialog, lets [fill] fill it in, and answers yes (its positive button). */
    fun confirm(fill: (Dialog) -> Unit = {}) {
        idleUntil("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        fill(dialog)
        // Both the support and the framework AlertDialog are handled; any other dialog type fails
        // the cast.
        when (dialog) {
            is android.support.v7.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }.performClick()
    }

    /** An image file of one colour (PNG or, by its name, JPEG), as a camera or another app leaves it. */
    fun image(file: File, width: Int, height: Int, color: Int): File {
        file.parentFile!!.mkdirs()
        // Any name not ending in .png is written as JPEG; quality 90 affects only JPEG.
        val format = if (file.name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(format, 90, it) }
        return file
    }

    /** The device's media store as the image pickers query it: [images], newest first. */
    fun gallery(vararg images: File) = ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)).apply {
                // Ids count down from the number of files, so three files get 3, 2, 1; every query
                // returns all files whatever its selection or order.
                images.forEachIndexed { i, file -> addRow(arrayOf<Any>(images.size - i, file.path)) }
            }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    })
}
