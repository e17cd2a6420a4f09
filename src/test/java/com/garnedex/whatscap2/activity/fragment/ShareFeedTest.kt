package com.garnedex.whatscap2.activity.fragment

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.adapter.view_holder.AdMobShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.ui.ShareQueueDraggerCard
import com.google.android.gms.ads.AdRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.pixelad.AdControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import start.KotlinAppStart
import start.Screens
import stubserver.StubServer

/** K3, K4, K5 and K29: the shares tab of MainActivity, reached from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareFeedTest {
    private val server = StubServer.start()

    @After
    fun stop() {
        server.stop()
        App.handleLogout()
        AdControl.failLoadsForTest = false
        AdRequest.failLoadsForTest = false
    }

    private fun serverJson(path: String, token: String? = null): JsonObject {
        val request = Request.Builder().url(server.baseUrl() + path).apply { if (token != null) header("X-Token", token) }.build()
        return OkHttpClient().newCall(request).execute().use { JsonParser().parse(it.body()!!.string()).asJsonObject }
    }

    /** A user who logged in before: the app keeps the server's user and token. */
    private fun loggedIn(token: String) = App.handleLogin(JSONObject(serverJson("/me", token)["me"].toString()), token)

    private fun start() = KotlinAppStart.toMain(KotlinAppStart.launch(server)).get() as MainActivity

    private fun container(main: MainActivity) =
        main.pagerAdapter.getRegisteredFragment(MainActivity.TAB_SHARES) as ShareListContainerFragment

    private fun tapFeedTab(main: MainActivity, tab: Int) {
        val tabbar = container(main).view!!.findViewById<BottomNavigationViewEx>(R.id.actionbarMainTabbar)
        (tabbar.getChildAt(0) as ViewGroup).getChildAt(tab).performClick()
        Screens.idleFor(100)
    }

    private fun serverIds(order: String, token: String? = null) =
        serverJson("/share/latest?order=$order&page=1&count=30", token).getAsJsonArray("items").map { it.asJsonObject["share_id"].asInt }

    private fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        scrollToPosition(position)
        Screens.idleFor(50)
        return findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun theFeedShowsTheServersSharesInEachOrder() {
        val main = start()
        val hot = KotlinAppStart.feed(main)
        assertEquals(serverIds("hot"), hot.listAdapter!!.getItems().map { it.shareId })
        val list = hot.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val first = list.holder(0) as PhotoShareViewHolder
        assertTrue("image from the server", Screens.idleUntil { first.wcImageView.requestBitmap() != null })
        val media = serverJson("/share/latest?order=hot&count=30").getAsJsonArray("items")[0].asJsonObject
            .getAsJsonArray("media_list")[0].asJsonObject
        val bitmap = first.requestBitmap()
        assertEquals(media["width"].asInt, bitmap.width)
        assertEquals(Color.parseColor(media["dominant_start"].asString), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        list.holder(list.adapter!!.itemCount - 1)
        assertTrue(Screens.texts().contains("沒有更多了"))

        tapFeedTab(main, 1)
        val trending = container(main).viewPagerAdapter!!.getRegisteredFragment(1) as ShareListFragment
        assertTrue(Screens.idleUntil { trending.listAdapter!!.getItems().isNotEmpty() })
        assertEquals(serverIds("trending"), trending.listAdapter!!.getItems().map { it.shareId })
    }

    @Test
    fun theVoteQueueLikesAndDislikesTheTopCard() {
        loggedIn("token-ming")
        val main = start()
        tapFeedTab(main, 2)
        val queue = container(main).viewPagerAdapter!!.getRegisteredFragment(2) as ShareQueue2Fragment
        fun topCard() = (0 until queue.cardContainer.childCount).map { queue.cardContainer.getChildAt(it) }
            .filterIsInstance<ShareQueueDraggerCard>().lastOrNull()
        assertTrue(Screens.idleUntil { topCard() != null })

        val liked = topCard()!!.targetShare.shareId
        queue.votePositiveBtn!!.performClick()
        assertTrue(Screens.idleUntil { topCard()?.targetShare?.shareId != liked })
        val disliked = topCard()!!.targetShare.shareId
        queue.voteNegativeBtn!!.performClick()
        assertTrue(Screens.idleUntil { Screens.texts().contains("沒有更多圖片了，稍後再來吧") })

        val mine = serverJson("/share/latest?order=latest&count=30", "token-ming").getAsJsonArray("items").map { it.asJsonObject }
        assertTrue(mine.first { it["share_id"].asInt == liked }["is_liked"].asBoolean)
        assertTrue(mine.first { it["share_id"].asInt == disliked }["is_disliked"].asBoolean)
    }

    @Test
    fun aLikeOnAFeedRowReachesTheServerAndAnUnlikeTakesItBack() {
        loggedIn("token-ming")
        val feed = KotlinAppStart.feed(start())
        val row = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).holder(0) as PhotoShareViewHolder
        val share = feed.listAdapter!!.getItems()[0]
        val count = share.likeCount
        assertFalse(row.likeBtn.isLiked)

        row.likeBtn.performClick()
        assertTrue(row.likeBtn.isLiked)
        assertEquals(count + 1, row.likeBtn.likeCount)
        fun onServer() = serverJson("/share/latest?order=hot&count=30", "token-ming").getAsJsonArray("items")
            .map { it.asJsonObject }.first { it["share_id"].asInt == share.shareId }
        assertTrue(Screens.idleUntil { onServer()["is_liked"].asBoolean })
        assertEquals(count + 1, onServer()["like_count"].asInt)

        Screens.idleFor(100)
        row.likeBtn.performClick()
        assertFalse(row.likeBtn.isLiked)
        assertEquals(count, row.likeBtn.likeCount)
        assertTrue(Screens.idleUntil { !onServer()["is_liked"].asBoolean })
    }

    @Test
    fun aFailedAdRowFallsBackToTheNextNetworkThenGoes() {
        server.kotlinAdConfig().add("share_cell_ads", JsonParser().parse(
            "{interval: 2, rate: {pixel: 1, admob: 0}, backfill: {pixel: [admob]}}"))
        AdControl.failLoadsForTest = true
        var feed = KotlinAppStart.feed(start())
        // the adapter's row types of AdMob and PixelAd rows
        val admob = 3
        val pixel = 4
        fun types() = feed.listAdapter!!.run { (0 until itemCount - 1).map { getItemViewType(it) } }
        fun scrollToEnd() = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).run {
            var position = 0
            while (position < adapter!!.itemCount) holder(position++)
            Screens.idleFor(100)
        }
        scrollToEnd()
        assertEquals(serverIds("hot").size / 2, types().count { it == admob })
        assertEquals(0, types().count { it == pixel })
        val ad = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).holder(types().indexOf(admob)) as AdMobShareViewHolder
        assertTrue("AdMob's ad shown", ad.itemView.findViewById<View>(R.id.admobView).height > 0)

        AdRequest.failLoadsForTest = true
        feed = KotlinAppStart.feed(start())
        scrollToEnd()
        assertEquals(serverIds("hot"), feed.listAdapter!!.getItems().map { it.shareId })
        assertEquals(0, types().count { it == admob || it == pixel })
    }
}
