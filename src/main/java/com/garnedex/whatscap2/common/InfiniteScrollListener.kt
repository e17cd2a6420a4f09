/*
 * Turns downward scrolling of a list laid out by a LinearLayoutManager into calls to func.
 * onScrolled reads and writes previousTotal and loading on every scroll event, and reset and
 * resetLoading overwrite them from outside.
 */
package com.garnedex.whatscap2.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Calls func once when a downward scroll comes within VISIBLE_THRESHOLD rows of the end, then
 * waits until the list has grown (the page arrived) before it calls again. resetLoading lets the
 * next scroll ask again after a failed request; reset starts over for a list that was cleared.
 */
class InfiniteScrollListener(
    private val func: () -> Unit,
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener() {
    private var previousTotal = 0
    private var loading = true

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Upward scrolls and layout passes, where dy is 0, never start a request.
        if (dy <= 0) return
        val total = layoutManager.itemCount
        // A larger item count means the pending page has arrived. While the count stays the same,
        // loading stays set and no second request goes out.
        if (loading && total > previousTotal) {
            loading = false
            previousTotal = total
        }
        // With 20 items the request goes out once the last visible position reaches 17, since 17 +
        // 2 >= 19.
        if (!loading && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total - 1) {
            loading = true
            func()
        }
    }

    fun reset() {
        previousTotal = 0
        loading = true
    }

    fun resetLoading() {
        loading = false
    }

    companion object {
        private const val VISIBLE_THRESHOLD = 2
    }
}
