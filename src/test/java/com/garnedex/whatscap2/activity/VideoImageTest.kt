/*
 * Checks the feed's video row and tall-image row in MainActivity against the server's media.
 * Before each test, the MediaPlayer shadow is given the clip's length so the player can get ready.
 * The helper functions look each row up afresh with scrollTo on every check instead of keeping one
 * view. With autoplay on, the clip starts and hides its still, and taps toggle between pause and
 * play. With autoplay off, no player exists until a tap. The tall image is cut to a square of
 * screen width and expands to its full height.
 */
package com.garnedex.whatscap2.activity

import android.support.v7.widget.RecyclerView
import android.preference.PreferenceManager
import android.view.View
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.ui.WcImageView
import com.garnedex.whatscap2.ui.WcVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import start.Screens

/** The feed's media: videos (GIF-videos) and tall images. */
class VideoImageTest : KotlinJobTest() {
    /** Robolectric's MediaPlayer decodes nothing: it is told the length of the server's clip. */
    @Before
    fun clip() = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.loginHostUrl() + "/files/m-clip.mp4"), ShadowMediaPlayer.MediaInfo(1000, 50))

    @Test
    fun aVideoPlaysInTheFeedAndPauses() {
        val main = startMain()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        fun video() = rowOf(scrollTo(list, "海浪片段")).findViewById<WcVideoView>(R.id.wcVideoView)
        // 自動播放 GIF is on by default: the clip plays, muted and looping, over its still
        idleUntil("the clip playing") { video().isVideoReady && video().player!!.playWhenReady }
        // Once the clip plays, the still image underneath is hidden.
        assertEquals(View.GONE, video().imageView.visibility)
        video().performClick()
        // A tap while playing pauses: the play overlay shows and playWhenReady turns false. The
        // next tap reverses both.
        assertEquals(View.VISIBLE, video().playView.visibility)
        assertFalse(video().player!!.playWhenReady)
        video().performClick()
        assertEquals(View.GONE, video().playView.visibility)
        assertTrue(video().player!!.playWhenReady)
    }

    @Test
    fun withAutoplayOffAVideoWaitsForATap() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("setting_auto_play_gifs", false).commit()
        val main = startMain()
        val video = rowOf(scrollTo(main.findViewById(R.id.recyclerView), "海浪片段")).findViewById<WcVideoView>(R.id.wcVideoView)
        // The idle gives autoplay time to start if it were going to; a null player shows that
        // nothing was created.
        Screens.idleFor(300)
        assertNull(video.player)
        assertEquals(View.VISIBLE, video.playView.visibility)
        video.performClick()
        idleUntil("the clip playing") { video.isVideoReady }
        // After the tapped start, the still is hidden just as with autoplay.
        assertEquals(View.GONE, video.imageView.visibility)
    }

    @Test
    fun aTallImageIsTrimmedAndExpands() {
        val main = startMain()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        fun image() = rowOf(scrollTo(list, "長圖：一日嘅行程")).findViewById<WcImageView>(R.id.wcImageView) // 300 x 900
        idleUntil { image().imageView.height > 0 }
        // A 300 x 900 image at screen width would be 3 × ScreenWidth tall; trimmed, it is cut to
        // one ScreenWidth, a square.
        assertEquals(Config.ScreenWidth, image().imageView.height)
        assertEquals("顯示更多", image().showMoreText.text.toString())
        image().showMore.performClick()
        // Expanded, the image shows its full 1:3 height, 3 × ScreenWidth; collapsing cuts it back
        // to one ScreenWidth.
        idleUntil("the image expanded") { image().imageView.height == 3 * Config.ScreenWidth }
        assertEquals("顯示較少", image().showMoreText.text.toString())
        image().showMore.performClick()
        idleUntil("the image trimmed again") { image().imageView.height == Config.ScreenWidth }
        assertEquals("顯示更多", image().showMoreText.text.toString())
    }
}
