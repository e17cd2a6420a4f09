/*
 * Feeds every touch on the view into a GestureDetector and maps its callbacks to the open hooks,
 * which subclasses override. A tap calls onClick, and a mostly vertical fling that is long and
 * fast enough calls onSwipeTop or onSwipeBottom.
 */
package com.garnedex.whatscap2.common

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * A touch listener that turns an upward or downward fling into onSwipeTop/Bottom (a mostly
 * sideways one does nothing) and a tap into onClick.
 */
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true for the down event makes onTouch claim the gesture, so the view keeps
        // receiving its later events.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onClick()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dy = e2.y - e1.y
            // A fling 150 px across and 120 px down counts as sideways and is ignored.
            if (Math.abs(e2.x - e1.x) > Math.abs(dy)) return false
            // Both limits are 100, so a 120 px drop at 80 px/s is rejected.
            if (Math.abs(dy) < SWIPE_THRESHOLD || Math.abs(velocityY) < SWIPE_VELOCITY_THRESHOLD) return false
            // Screen y grows downward, so a positive dy is a swipe toward the bottom.
            if (dy > 0) onSwipeBottom() else onSwipeTop()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    open fun onClick() {}

    companion object {
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
