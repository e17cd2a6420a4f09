/*
 * Watches touches on a RecyclerView without taking them over and reports taps and long presses on
 * rows. A tap is reported from onInterceptTouchEvent when the detector confirms it, and a long
 * press from the detector's own callback.
 */
package com.garnedex.whatscap2.common

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Reports a tap or a long press on a row of recyclerView with the row's adapter position.
 */
class RecyclerTouchListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: RecyclerClickListener
) : RecyclerView.OnItemTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the tap makes onTouchEvent return true on the tap's up event, and
        // onInterceptTouchEvent turns that into onClick.
        override fun onSingleTapUp(e: MotionEvent): Boolean = true

        override fun onLongPress(e: MotionEvent) {
            recyclerView.findChildViewUnder(e.x, e.y)?.let {
                listener.onLongClick(it, recyclerView.getChildAdapterPosition(it))
            }
        }
    })

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // The row is found again for every event, and an event with no row under it is not fed to
        // the detector at all. The position may be RecyclerView.NO_POSITION for a row whose
        // adapter position is not known.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(child, rv.getChildAdapterPosition(child))
        }
        // Always returning false leaves scrolling and the rows' own handling untouched.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    interface RecyclerClickListener {
        fun onClick(view: View, position: Int)
        fun onLongClick(view: View, position: Int)
    }
}
