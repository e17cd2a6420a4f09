package com.garnedex.whatscap2.activity

import android.app.Activity
import android.support.v4.view.ViewPager
import android.widget.TextView
import com.garnedex.whatscap2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The share detail screen, opened from the feed. */
@RunWith(RobolectricTestRunner::class)
class ShareDetailTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun opensTheTappedShareAndSwipesToTheNext() {
        val feed = hotFeed()
        val activity = Robolectric.buildActivity(ShareDetailActivity::class.java, detailIntent(feed, 1)).setup().get()
        val title = activity.findViewById<TextView>(R.id.shareTitle)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(1, pager.currentItem)
        assertEquals(feed[1].caption, title.text.toString())

        pager.currentItem = 2
        assertEquals(feed[2].caption.ifEmpty { "CAP圖" }, title.text.toString())

        activity.onBackPressed()
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(feed[2].shareId, result.getIntExtra("targetShareId", 0))
    }
}
