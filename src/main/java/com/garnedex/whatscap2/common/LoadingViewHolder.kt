/*
 * Footer holder that inflates the given layout and walks its view tree for the first ProgressBar
 * and first TextView, so any layout containing those widgets works. setIsEnd then shows exactly
 * one of the two.
 */
package com.garnedex.whatscap2.common

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The footer row of a paged list: a spinner while more may come, then the end text.
 */
class LoadingViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {
    /**
     * Each lookup is null when the layout lacks that widget, and the safe calls in setIsEnd then
     * skip it.
     */
    private val progressBar = find(itemView, ProgressBar::class.java)
    private val endTextView = find(itemView, TextView::class.java)

    fun setIsEnd(isEnd: Boolean, endText: String) {
        progressBar?.visibility = if (isEnd) View.GONE else View.VISIBLE
        endTextView?.visibility = if (isEnd) View.VISIBLE else View.GONE
        endTextView?.text = endText
    }

    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) {
            // The search is depth-first in child order after checking the view itself, so with two
            // TextViews the earlier one is used.
            for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}
