/*
 * A horizontal scroller with its scroll bar hidden whose user scrolling can be switched off
 * through canScroll. While canScroll is false it neither intercepts nor handles touches.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.HorizontalScrollView

class NonSwipableHorizontalScrollView(context: Context): HorizontalScrollView(context) {
    init {
        isHorizontalScrollBarEnabled = false;
    }

    var canScroll: Boolean = true
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        if(canScroll) super.onInterceptTouchEvent(ev) else false

    override fun onTouchEvent(event: MotionEvent?): Boolean =
        if(canScroll) super.onTouchEvent(event) else false
}
