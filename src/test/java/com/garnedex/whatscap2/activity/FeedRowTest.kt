package com.garnedex.whatscap2.activity

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.PopupMenu
import com.garnedex.whatscap2.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** What a feed row offers besides opening and liking a share. */
@RunWith(RobolectricTestRunner::class)
class FeedRowTest {
    private val server = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun sharesTheImageShownToOtherApps() {
        val (main, list) = openFeed()
        val row = row(list, 1)
        idleUntil { row.wcImageView.requestBitmap() != null }
        row.itemView.findViewById<View>(R.id.shareBtn).performClick()
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val jpeg = BitmapFactory.decodeFile(send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path)
        assertEquals(480, jpeg.width) // the seed's red image, 480 x 360
        assertEquals(0xE5.toFloat(), android.graphics.Color.red(jpeg.getPixel(10, 10)).toFloat(), 4f)
    }

    private fun menu(list: com.garnedex.whatscap2.activity.fragment.ShareListFragment, shareId: Int, item: Int) {
        row(list, shareId).actionMenuBtn.performClick()
        idleUntil { ShadowPopupMenu.getLatestPopupMenu() != null }
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }
    }

    @Test
    fun downloadsTheImageOnceStorageIsGranted() {
        val (main, list) = openFeed()
        menu(list, 1, R.id.menu_save)
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        menu(list, 1, R.id.menu_save)
        val downloads = shadowOf(main.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals(list.listAdapter!!.getItems().first { it.shareId == 1 }.mediaList[0].bigUrl, request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("Pictures/WhatsCap2/m-red.png"))
    }
}
