/*
 * A ViewPager where one flag controls both swiping and smooth scrolling on page changes. The flag
 * is off by default and is set through setPagingEnabled.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class BottomNavigationViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {

    private var _enabled = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While paging is disabled, touch events are not consumed, so the pager never swipes.
        return if (this._enabled) {
            super.onTouchEvent(event)
        } else {
            false
        }
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this._enabled) {
            super.onInterceptTouchEvent(event)
        } else {
            false
        }
    }

    // Smooth scrolling only happens while paging is enabled
    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        // The caller's smoothScroll argument is ignored.
        super.setCurrentItem(item, _enabled)
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(item, _enabled)
    }

    /**
     * This can be toggled at any time and takes effect on the next touch or page change.
     */
    fun setPagingEnabled(enabled: Boolean) {
        this._enabled = enabled
    }
}
