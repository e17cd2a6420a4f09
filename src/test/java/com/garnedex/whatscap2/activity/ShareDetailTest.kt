/*
 * Opens share detail from a feed row, then the full-screen image from the detail. The first test
 * moves the detail pager, backs out and hands the detail's result intent to MainActivity. It then
 * checks that the feed scrolls to the share last shown. The second test opens the image preview
 * and feeds a synthetic drag to its DismissFrameLayout.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.ui.DismissFrameLayout
import me.relex.photodraweeview.PhotoDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import start.Screens

/** The share detail screen, opened from the feed. */
class ShareDetailTest : KotlinJobTest() {

    @Test
    fun opensTheTappedShareSwipesAndTakesTheFeedToTheLastShown() {
        val (feedScreen, list) = openFeed()
        val main = feedScreen.get()
        val feed = list.listAdapter!!.getItems()
        row(list, feed[0].shareId).wcImageView.performClick()
        // Screens.follow gives the activity that the feed screen started from the tap.
        val activity = Screens.follow(feedScreen)!!.get()
        val title = activity.findViewById<TextView>(R.id.shareTitle)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(0, pager.currentItem)
        // A share with an empty caption shows the fallback title CAP圖 instead.
        assertEquals(feed[0].caption.ifEmpty { "CAP圖" }, title.text.toString())

        // Moving the pager to index 2 retitles the screen with the third feed share's caption.
        pager.currentItem = 2
        assertEquals(feed[2].caption.ifEmpty { "CAP圖" }, title.text.toString())

        activity.onBackPressed()
        // Back finishes the detail with RESULT_OK, and its result intent is what the feed receives
        // next.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        shadowOf(main).receiveResult(activity.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        // After the result, the feed is brought back to visible; the list then scrolls so that row
        // 2 is the first one shown.
        feedScreen.restart().start().resume().visible()
        val rows = list.view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager
        idleUntil { rows.findFirstVisibleItemPosition() == 2 }
    }

    @Test
    fun showsTheImageFullScreenUntilDraggedAway() {
        val detail = openDetail(1)
        detail.currentViewPagerPage.shareImage.performClick()
        val preview = next(detail, FullScreenImagePreviewActivity::class.java)
        val photo = preview.findViewById<PhotoDraweeView>(R.id.photoDraweeView)
        idleUntil { photo.hierarchy.hasImage() }

        // a drag down by more than a quarter of the image closes it
        val frame = preview.findViewById<DismissFrameLayout>(R.id.dismissFrame)
        // The drag starts at y=100 and ends half the frame's height lower, past the closing
        // distance. The 160 step adds a move before the last one.
        val end = 100f + frame.height / 2
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 160f, MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)
            .forEach { (action, y) -> frame.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100f, y, 0)) }
        assertTrue(preview.isFinishing)
    }
}
