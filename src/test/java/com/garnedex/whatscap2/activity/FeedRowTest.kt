/*
 * Checks the actions a main feed row offers: sharing the shown image to other apps, saving it
 * through DownloadManager once storage is granted, revealing a hidden adult image and opening a
 * link in a caption. Each test gets MainActivity and the feed from openFeed and reaches a row by
 * share id through row, which scrolls it into view. Started activities and download requests are
 * read back from Robolectric's shadows and are never actually run.
 */
package com.garnedex.whatscap2.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareCreateResponse
import com.garnedex.whatscap2.model.Share
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What a feed row offers besides opening and liking a share. */
class FeedRowTest : KotlinJobTest() {

    @Test
    fun sharesTheImageShownToOtherApps() {
        val (screen, list) = openFeed()
        val main = screen.get()
        val row = row(list, 1)
        // The share button is tapped only once the row's image can give a bitmap, so the shared
        // JPEG has a picture to come from.
        idleUntil { row.wcImageView.requestBitmap() != null }
        row.itemView.findViewById<View>(R.id.shareBtn).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream extra is a file URI; its path is decoded back to check the picture.
        val jpeg = BitmapFactory.decodeFile(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path)
        assertEquals(480, jpeg.width) // the seed's red image, 480 x 360
        // The red channel at (10, 10) is compared with 0xE5 within 4, which allows for JPEG
        // compression shifting the colour slightly.
        assertEquals(0xE5.toFloat(), android.graphics.Color.red(jpeg.getPixel(10, 10)).toFloat(), 4f)
    }

    @Test
    fun downloadsTheImageOnceStorageIsGranted() {
        val (screen, list) = openFeed()
        val main = screen.get()
        // The first save only asks for the permission; once the permission is granted, a second
        // save is made.
        menu(list, 1, R.id.menu_save)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu(list, 1, R.id.menu_save)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        // A count of 1 shows that the save made before the grant queued nothing.
        assertEquals(1, downloads.requestCount)
        // The request id is not known here, so ids 0 to 9 are tried and the first one that exists
        // is taken.
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals(list.listAdapter!!.getItems().first { it.shareId == 1 }.mediaList[0].bigUrl, request.uri.toString())
        // The file goes to the public WhatsCap2 directory, under the media's name with a .png
        // extension.
        assertEquals(File(Environment.getExternalStoragePublicDirectory("WhatsCap2"), "m-red.png").path, request.destination.path)
    }

    @Test
    fun revealsAnAdultImageOnTap() {
        val (_, list) = openFeed()
        val row = row(list, 6)
        val image = row.wcImageView
        // Share 6 starts hidden: the overlay shows and the image is INVISIBLE, which still keeps
        // its place in the layout.
        assertEquals(View.VISIBLE, image.spoilerOverlay.visibility)
        assertEquals(View.INVISIBLE, image.imageView.visibility)
        image.spoilerOverlay.performClick()
        idleUntil { image.imageView.visibility == View.VISIBLE && image.spoilerOverlay.visibility != View.VISIBLE }
        // the list keeps it revealed when the row is bound again
        list.listAdapter!!.notifyDataSetChanged()
        assertEquals(View.VISIBLE, row(list, 6).wcImageView.imageView.visibility)
    }

    @Test
    fun opensACaptionLinkInACustomTab() {
        login()
        // A 40 x 30 PNG of colour 0 is uploaded with a caption holding a URL; the callback sets
        // made once the server answers.
        val png = image(File(RuntimeEnvironment.getApplication().cacheDir, "ramen.png"), 40, 30, 0)
        var made: Share? = null
        ShareApi.createShare(listOf(png.path), "做法 https://example.com/ramen", null, object : ShareCreateResponse {
            override fun onSuccess(share: Share) { made = share }
        })
        idleUntil("the new share") { made != null }
        val (screen, list) = openFeed()
        val main = screen.get()
        val caption = row(list, made!!.shareId).itemView.findViewById<TextView>(R.id.caption)
        idleUntil { caption.layout != null }
        // Offset of the link's first character within the caption text.
        val at = caption.text.indexOf("https://")
        val line = caption.layout.getLineForOffset(at)
        // x is 4 pixels past the link's first character and y the middle of its line, both shifted
        // by the padding; for example, a line running from 0 to 40 with no padding gives y = 20.
        val x = caption.totalPaddingLeft + caption.layout.getPrimaryHorizontal(at) + 4
        val y = caption.totalPaddingTop + (caption.layout.getLineTop(line) + caption.layout.getLineBottom(line)) / 2f
        // A down and an up at the same point make a click on the link span.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { caption.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, x, y, 0)) }
        val tab = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.com/ramen", tab.dataString)
        // The session extra marks a Custom Tabs launch rather than a plain view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    }
}
