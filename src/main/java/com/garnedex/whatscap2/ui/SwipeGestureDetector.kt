/*
 * Tracks one drag in screen coordinates from ACTION_DOWN to ACTION_UP or ACTION_CANCEL. It chooses
 * an axis once the drag has moved past the touch slop and then reports steps and the final totals
 * to the listener. A parent view calls onInterceptTouchEvent and onTouchEvent with the same
 * events, and both share the fields below.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Follows one drag: once it has moved past the touch slop it is locked to the direction it took
 * (left-right or top-bottom), each move reports its step in that direction, and the release
 * reports the whole distance.
 */
class SwipeGestureDetector(context: Context, private val listener: OnSwipeListener) {
    /**
     * The system's touch slop in pixels for this screen.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var direction = DIRECTION_NONE
    private var startX = 0f
    private var startY = 0f
    private var lastX = 0f
    private var lastY = 0f

    /** True once the drag is locked to a direction: the parent then takes it from its children. */
    fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Runs the same tracking, so a drag that began over a child still has its start recorded.
        onTouchEvent(e)
        return direction != DIRECTION_NONE
    }

    fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every new touch starts unlocked.
                direction = DIRECTION_NONE
                // Raw coordinates stay fixed on screen even when the parent moves its content
                // during the drag.
                startX = e.rawX; startY = e.rawY
                lastX = startX; lastY = startY
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - startX
                val dy = e.rawY - startY
                // With a slop of 16, a move of dx 10 and dy 15 gives a distance of about 18, and
                // since dy is larger the drag locks to top-bottom.
                if (direction == DIRECTION_NONE && Math.hypot(dx.toDouble(), dy.toDouble()) > touchSlop) {
                    direction = if (Math.abs(dy) > Math.abs(dx)) DIRECTION_TOP_BOTTOM else DIRECTION_LEFT_RIGHT
                }
                // Steps are measured from the last reported point. The first step after locking
                // covers everything since the down event, slop included.
                when (direction) {
                    DIRECTION_TOP_BOTTOM -> listener.onSwipeTopBottom(e.rawX - lastX, e.rawY - lastY)
                    DIRECTION_LEFT_RIGHT -> listener.onSwipeLeftRight(e.rawX - lastX, e.rawY - lastY)
                }
                // The last point moves only once a direction is set, which is what makes that
                // first step include the pre-lock travel.
                if (direction != DIRECTION_NONE) {
                    lastX = e.rawX; lastY = e.rawY
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The totals are measured from the down point. A drag that never passed the slop
                // reports nothing.
                if (direction != DIRECTION_NONE) listener.onFinish(direction, e.rawX - startX, e.rawY - startY)
                direction = DIRECTION_NONE
            }
        }
        // Returning true keeps the events of the gesture coming after the down.
        return true
    }

    interface OnSwipeListener {
        fun onSwipeLeftRight(dx: Float, dy: Float)
        fun onSwipeTopBottom(dx: Float, dy: Float)
        fun onFinish(direction: Int, dx: Float, dy: Float)
    }

    companion object {
        const val DIRECTION_NONE = 0
        const val DIRECTION_LEFT_RIGHT = 1
        const val DIRECTION_TOP_BOTTOM = 2
    }
}
