/*
 * Lets the user drag this layout's first child vertically and then either dismisses it or snaps it
 * back. Every touch is handed to a SwipeGestureDetector. Its top-to-bottom drag callbacks move the
 * child by raising its top margin and report a scale ratio through OnDismissListener.onScale. When
 * the gesture finishes, the vertical distance is compared with a quarter of the child's height.
 * The child's size and margins are recorded on the first drag and shared by scaleAndMove and that
 * finish check.
 */
package com.garnedex.whatscap2.ui

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

class DismissFrameLayout: FrameLayout {
    /**
     * Horizontal swipes are ignored. When no listener is set, a finished gesture neither dismisses
     * nor resets the child.
     */
    constructor(context: Context):super(context) {
        val context = getContext()
        swipeGestureDetector = SwipeGestureDetector(context, object :
            SwipeGestureDetector.OnSwipeListener {
            override fun onSwipeLeftRight(deltaX: Float, deltaY: Float) {}
            override fun onSwipeTopBottom(deltaX: Float, deltaY: Float) {
                dragChild(deltaX, deltaY)
            }
            override fun onFinish(direction: Int, deltaX: Float, deltaY: Float) {
                callback?.let {
                    if (direction == SwipeGestureDetector.DIRECTION_TOP_BOTTOM) {
                        // With initHeight 800 the threshold is 200, so a deltaY of 250 dismisses
                        // and a deltaY of 150 cancels and animates back.
                        if (Math.abs(deltaY) > (initHeight / 4)) {
                            callback?.onDismiss()
                        } else {
                            callback?.onCancel()
                            reset()
                        }
                    }
                }

            }
        })
    }
    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        val context = getContext()
        swipeGestureDetector = SwipeGestureDetector(context, object :
            SwipeGestureDetector.OnSwipeListener {
            override fun onSwipeLeftRight(deltaX: Float, deltaY: Float) {}
            override fun onSwipeTopBottom(deltaX: Float, deltaY: Float) {
                dragChild(deltaX, deltaY)
            }
            override fun onFinish(direction: Int, deltaX: Float, deltaY: Float) {
                callback?.let {
                    if (direction == SwipeGestureDetector.DIRECTION_TOP_BOTTOM) {
                        if (Math.abs(deltaY) > (initHeight / 4)) {
                            callback?.onDismiss()
                        } else {
                            callback?.onCancel()
                            reset()
                        }
                    }
                }

            }
        })
    }

    private var callback: OnDismissListener? = null
    private lateinit var swipeGestureDetector: SwipeGestureDetector

    private var initTop: Int = 0
    private var initLeft: Int = 0
    private var initHeight: Int = 0
    private var initWidth: Int = 0

    fun setOnDismissListener(_callback: OnDismissListener) {
        callback = _callback
    }

    fun dragChild(deltaX: Float, deltaY: Float) {
        if (childCount > 0) {
            val child = getChildAt(0)
            scaleAndMove(child, deltaX, deltaY)
        }
    }

    fun scaleAndMove(target: View, deltaX: Float, deltaY: Float) {
        val params = target.layoutParams as MarginLayoutParams
            ?: MarginLayoutParams(target.width, target.height)
        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are swapped for measured pixel sizes so the
        // scale ratio below divides by a real height.
        if (params.width <= 0 || params.height <= 0) {
            params.width = target.width
            params.height = target.height
        }
        // These values are captured only on the first drag, because initHeight stays positive
        // afterwards, and they are never cleared.
        if (initHeight <= 0) {
            initHeight = target.height
            initWidth = target.width
            initLeft = params.leftMargin
            initTop = params.topMargin
        }
        val deltaRate = deltaY / height.toFloat()
        val targetWidth = initWidth
        // With a layout height of 1000, initHeight 800 and deltaY 20, deltaRate is 0.02 and the
        // margin grows by 16/4 + 20 = 24.
        params.topMargin += (initHeight * deltaRate).toInt() / 4 + calYOffset(deltaY)
        target.layoutParams = params

        // A top margin of 200 on an 800-pixel child gives 0.25.
        val scaleRate = (Math.abs(params.topMargin.toDouble()) / params.height).toFloat()
        callback?.let {
            it.onScale(scaleRate)
        }
    }

    /**
     * Truncates toward zero, so 20.9 becomes 20.
     */
    fun calYOffset(deltaY: Float): Int = deltaY.toInt()

    /**
     * The detector alone decides whether this layout takes the gesture away from its children.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
        swipeGestureDetector.onInterceptTouchEvent(event)
    override fun onTouchEvent(event: MotionEvent): Boolean = swipeGestureDetector.onTouchEvent(event)

    /**
     * Animates the child's top margin from its current value to 0 over 200 ms. The params are
     * reassigned on every frame so that the layout is redone.
     */
    fun reset() {
        if (childCount > 0) {
            val child = getChildAt(0)
            val params = child.layoutParams as MarginLayoutParams
            val anim = ValueAnimator.ofInt(params.topMargin, 0)
            anim.interpolator = AccelerateDecelerateInterpolator()
            anim.duration = 200
            anim.addUpdateListener { animation ->
                val v = animation.animatedValue as Int
                params.topMargin = v
                child.layoutParams = params
            }
            anim.start()
        }
    }

    interface OnDismissListener {
        fun onCancel()
        fun onDismiss()
        /**
         * Receives the absolute top-margin offset divided by the child's height.
         */
        fun onScale(scale: Float)
    }
}
