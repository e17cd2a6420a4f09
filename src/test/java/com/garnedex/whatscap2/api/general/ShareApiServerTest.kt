package com.garnedex.whatscap2.api.general

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.garnedex.whatscap2.model.Share
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

/** The api objects against the replacement server, as the screens use them. */
@RunWith(RobolectricTestRunner::class)
class ShareApiServerTest {
    private val server = StubServer.start()

    @Before
    fun pointAtServer() {
        Constants.BASE_URL = server.baseUrl()
        App.prefs.token = "token-ming"
        App.prefs.userId = "1"
    }

    @After
    fun stopServer() = server.stop()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("no answer", done())
    }

    private fun page(url: String, page: Int, count: Int): Any {
        var result: Any? = null
        ShareApi.fetchList(url, linkedMapOf("order" to "latest", "page" to page, "count" to count), object : ShareListResponse {
            override fun onSuccess(allAccessible: Boolean, shares: List<Share>) { result = shares }
            override fun onError(error: ApiError) { result = error }
        })
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun aListIsPagedUntilNoMoreItem() {
        val ids = ArrayList<Int>()
        var page = 1
        var answer = page("/share/latest", page, 2)
        while (answer is List<*>) {
            assertTrue(answer.size <= 2)
            answer.forEach { ids.add((it as Share).shareId) }
            answer = page("/share/latest", ++page, 2)
        }
        assertEquals(ApiErrorCode.NO_MORE_ITEM, (answer as ApiError).code)
        assertTrue("several pages", page > 2)
        assertEquals(ids.distinct(), ids)
    }

    @Test
    fun anUploadedImageIsStoredAndListed() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "upload.png")
        file.outputStream().use {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        var created: Share? = null
        ShareApi.createShare(listOf(file.path), "紅色", listOf("貓", "新"), object : ShareCreateResponse {
            override fun onSuccess(share: Share) { created = share }
        })
        idleUntil { created != null }
        assertEquals("紅色", created!!.caption)
        assertEquals(listOf("貓", "新"), created!!.tagList.map { it.name })

        val mine = page("/me/shares", 1, 30) as List<*>
        val listed = mine.map { it as Share }.single { it.shareId == created!!.shareId }
        val stored = OkHttpClient().newCall(Request.Builder().url(listed.mediaList[0].rawUrl).build()).execute().body()!!.bytes()
        assertArrayEquals(file.readBytes(), stored)
    }
}
