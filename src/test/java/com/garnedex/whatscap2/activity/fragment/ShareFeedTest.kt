/*
 * Checks the main screen's shares tab in Robolectric against the stub server. It covers the feed's
 * order and images, the adapter's change notices, rows made after a rotation, the vote queue,
 * likes, and the ad rows mixed into the feed. container finds the tab's fragment, and tapFeedTab
 * switches its inner tabs (1 for trending, 2 for the vote queue). serverIds gives the ids the
 * server lists for an order, which the feed's items must match.
 */
package com.garnedex.whatscap2.activity.fragment

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.KotlinJobTest
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.adapter.view_holder.AdMobShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.ui.ShareQueueDraggerCard
import com.google.android.gms.ads.AdRequest
import com.google.gson.JsonParser
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.pixelad.AdControl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import start.KotlinAppStart
import start.Screens

/** The shares tab of MainActivity, reached from the app's start. */
class ShareFeedTest : KotlinJobTest() {
    /**
     * The fragment the pager registered for the shares tab; the cast fails if another fragment is
     * there.
     */
    private fun container(main: MainActivity) =
        main.pagerAdapter.getRegisteredFragment(MainActivity.TAB_SHARES) as ShareListContainerFragment

    /**
     * The bar's first child holds one view per tab. The click is followed by 100 ms of idling so
     * the switched page can settle.
     */
    private fun tapFeedTab(main: MainActivity, tab: Int) {
        val tabbar = container(main).view!!.findViewById<BottomNavigationViewEx>(R.id.actionbarMainTabbar)
        (tabbar.getChildAt(0) as ViewGroup).getChildAt(tab).performClick()
        Screens.idleFor(100)
    }

    /**
     * The ids of the first page of 30 in that order, the same list the feed's adapter must hold.
     */
    private fun serverIds(order: String) = serverList("/share/latest?order=$order&page=1&count=30").map { it["share_id"].asInt }

    @Test
    fun theFeedShowsTheServersSharesInEachOrder() {
        val (screen, hot) = openFeed()
        val main = screen.get()
        assertEquals(serverIds("hot"), hot.listAdapter!!.getItems().map { it.shareId })
        val list = hot.view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val first = list.holder(0) as PhotoShareViewHolder
        idleUntil("the image from the server") { first.wcImageView.requestBitmap() != null }
        val media = serverList("/share/latest?order=hot&count=30")[0].getAsJsonArray("media_list")[0].asJsonObject
        // The bitmap must be the server's image: its width is the media's width, and its centre
        // pixel is the media's dominant_start colour.
        val bitmap = first.requestBitmap()
        assertEquals(media["width"].asInt, bitmap.width)
        assertEquals(Color.parseColor(media["dominant_start"].asString), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
        // Binding the last row brings up the end of the list, and the wait runs until the no-more
        // text appears.
        list.holder(list.adapter!!.itemCount - 1)
        idleUntil("the list's end") { Screens.texts().contains("沒有更多了") }

        tapFeedTab(main, 1)
        val trending = container(main).viewPagerAdapter!!.getRegisteredFragment(1) as ShareListFragment
        idleUntil { trending.listAdapter!!.getItems().isNotEmpty() }
        assertEquals(serverIds("trending"), trending.listAdapter!!.getItems().map { it.shareId })
    }

    @Test
    fun theFeedTellsItsListOfEveryRowItDropsAndAdds() {
        val adapter = openFeed().second.listAdapter!!
        val shares = adapter.getItems()
        // rows starts at the adapter's count and follows each insert and remove notice. After
        // every step it must equal itemCount again, so any change made without its notice shows as
        // a mismatch. For example, clearing n rows must report n removed.
        var rows = adapter.itemCount
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { rows += itemCount }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { rows -= itemCount }
        })
        adapter.clear() // as a refresh does before its first page
        assertEquals(adapter.itemCount, rows)
        adapter.add(shares.take(3))
        assertEquals(adapter.itemCount, rows)
        adapter.add(shares) // the next page
        assertEquals(adapter.itemCount, rows)
    }

    @Test
    fun afterARotationTheFeedsRowsAreMadeForTheNewScreen() {
        val (screen, _) = openFeed()
        val main = screen.recreate().get()
        val list = KotlinAppStart.feed(main).view!!.findViewById<RecyclerView>(R.id.recyclerView)
        // The first row that has tag views. Its first tag view must take its context from the
        // recreated activity.
        val tags = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<ViewGroup>(R.id.tagsContainer) }.first { it.childCount > 0 }
        assertSame(main, tags.getChildAt(0).context)
    }

    @Test
    fun theVoteQueueLikesAndDislikesTheTopCard() {
        login()
        val main = startMain()
        tapFeedTab(main, 2)
        val queue = container(main).viewPagerAdapter!!.getRegisteredFragment(2) as ShareQueue2Fragment
        // The top card is the last ShareQueueDraggerCard child, the one drawn last; it is null
        // while no card is shown.
        fun topCard() = (0 until queue.cardContainer.childCount).map { queue.cardContainer.getChildAt(it) }
            .filterIsInstance<ShareQueueDraggerCard>().lastOrNull()
        idleUntil { topCard() != null }

        val liked = topCard()!!.targetShare.shareId
        queue.votePositiveBtn!!.performClick()
        // The vote moves the next card to the top.
        idleUntil { topCard()?.targetShare?.shareId != liked }
        val disliked = topCard()!!.targetShare.shareId
        queue.voteNegativeBtn!!.performClick()
        idleUntil { Screens.texts().contains("沒有更多圖片了，稍後再來吧") }

        // the votes go out without waiting for their answers, so the server may still be taking them
        idleUntil("both votes on the server") {
            val mine = serverList("/share/latest?order=latest&count=30", "token-ming")
            mine.first { it["share_id"].asInt == liked }["is_liked"].asBoolean &&
                mine.first { it["share_id"].asInt == disliked }["is_disliked"].asBoolean
        }
    }

    @Test
    fun aLikeOnAFeedRowReachesTheServerAndAnUnlikeTakesItBack() {
        login()
        val feed = openFeed().second
        val row = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).holder(0) as PhotoShareViewHolder
        val share = feed.listAdapter!!.getItems()[0]
        val count = share.likeCount
        assertFalse(row.likeBtn.isLiked)

        row.likeBtn.performClick()
        // The button changes at once on the tap, before the server answers; the server's state is
        // waited for below.
        assertTrue(row.likeBtn.isLiked)
        assertEquals(count + 1, row.likeBtn.likeCount)
        fun onServer() = serverList("/share/latest?order=hot&count=30", "token-ming").first { it["share_id"].asInt == share.shareId }
        idleUntil { onServer()["is_liked"].asBoolean }
        // One like raises the server's like_count by exactly one.
        assertEquals(count + 1, onServer()["like_count"].asInt)

        Screens.idleFor(100)
        row.likeBtn.performClick()
        assertFalse(row.likeBtn.isLiked)
        assertEquals(count, row.likeBtn.likeCount)
        idleUntil { !onServer()["is_liked"].asBoolean }
    }

    @Test
    fun aFailedAdRowFallsBackToTheNextNetworkThenGoes() {
        // Places an ad row after every two shares, all from PixelAd, with AdMob as PixelAd's
        // backfill.
        server.kotlinAdConfig().add("share_cell_ads", JsonParser().parse(
            "{interval: 2, rate: {pixel: 1, admob: 0}, backfill: {pixel: [admob]}}"))
        // PixelAd's loads fail, so each slot should fall back to AdMob.
        AdControl.failLoadsForTest = true
        var feed = openFeed().second
        // the adapter's row types of AdMob and PixelAd rows
        val admob = 3
        val pixel = 4
        // The row types of every position but the last.
        fun types() = feed.listAdapter!!.run { (0 until itemCount - 1).map { getItemViewType(it) } }
        fun scrollToEnd() = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).run {
            var position = 0
            // Asks for the holder at each position in turn, so every row, ads included, is bound.
            // itemCount is read again on each pass.
            while (position < adapter!!.itemCount) holder(position++)
            Screens.idleFor(100)
        }
        scrollToEnd()
        // One AdMob row per two shares: for example, 30 shares give 15, and an odd count rounds
        // down.
        assertEquals(serverIds("hot").size / 2, types().count { it == admob })
        assertEquals(0, types().count { it == pixel })
        val ad = feed.view!!.findViewById<RecyclerView>(R.id.recyclerView).holder(types().indexOf(admob)) as AdMobShareViewHolder
        assertTrue("AdMob's ad shown", ad.itemView.findViewById<View>(R.id.admobView).height > 0)

        // With AdMob failing too, every ad row is dropped and only the server's shares remain, in
        // the server's order.
        AdRequest.failLoadsForTest = true
        feed = openFeed().second
        scrollToEnd()
        assertEquals(serverIds("hot"), feed.listAdapter!!.getItems().map { it.shareId })
        assertEquals(0, types().count { it == admob || it == pixel })
    }
}
