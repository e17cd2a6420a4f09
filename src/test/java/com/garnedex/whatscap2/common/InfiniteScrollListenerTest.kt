/*
 * Checks when InfiniteScrollListener calls its load callback as a RecyclerView nears the end of
 * its rows. scrollTo lays the list out at a fixed 100 × 500 size, so five 100-pixel rows are in
 * view, then calls onScrolled by hand as one scroll event. The test counts callback calls while
 * loading is reset, the item count grows, and the listener is reset for a shorter list.
 */
package com.garnedex.whatscap2.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfiniteScrollListenerTest {
    private var rows = 20
    private val context = RuntimeEnvironment.getApplication()
    private val recyclerView = RecyclerView(context)
    private val layoutManager = LinearLayoutManager(context)
    private var calls = 0
    /**
     * calls counts load requests; the adapter reads rows, so changing rows and calling
     * notifyDataSetChanged changes the list's length.
     */
    private val listener = InfiniteScrollListener({ calls++ }, layoutManager)

    private fun scrollTo(position: Int) {
        layoutManager.scrollToPosition(position)
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
        recyclerView.layout(0, 0, 100, 500)
        listener.onScrolled(recyclerView, 0, 10)
    }

    @Test
    fun asksOnceNearTheEndUntilThePageArrivesOrItIsReset() {
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(context).apply { layoutParams = ViewGroup.LayoutParams(100, 100) }) {}
        }

        scrollTo(0)
        assertEquals(0, calls)
        scrollTo(19)
        // The second scroll at the end does not ask again while the first page is still loading.
        scrollTo(19)
        assertEquals("once while the page loads", 1, calls)
        listener.resetLoading()
        scrollTo(19)
        assertEquals("again after a failed page", 2, calls)

        rows = 30
        recyclerView.adapter!!.notifyDataSetChanged()
        // Growing from 20 to 30 rows counts as the page arriving, so scrolling to the new end at
        // 29 asks again.
        scrollTo(29)
        assertEquals("again once the page arrived", 3, calls)

        rows = 20
        recyclerView.adapter!!.notifyDataSetChanged()
        // reset clears the listener for a refreshed list, so the shorter end at 19 asks once more.
        listener.reset()
        scrollTo(19)
        assertEquals("a refreshed, shorter list", 4, calls)
    }
}
