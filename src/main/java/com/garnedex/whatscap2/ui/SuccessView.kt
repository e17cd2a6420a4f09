/*
 * Green variant of MarkView whose mark is a tick. startAnim runs the base animation and forwards
 * its end to the listener.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.util.AttributeSet

/**
 * A green tick in a circle, drawn after delay ms; the listener hears when it is complete.
 */
class SuccessView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MarkView(context, attrs) {
    override val color = Color.parseColor("#02b875")

    fun startAnim(delay: Int, listener: Listener) = animateMark(delay) { listener.onAnimationEnd() }

    override fun mark(size: Float) = Path().apply {
        // A single contour of two lines, so the tick is drawn in one stroke from its left end
        // through the bottom corner to the right end.
        moveTo(size * 0.28f, size * 0.52f)
        lineTo(size * 0.44f, size * 0.68f)
        lineTo(size * 0.72f, size * 0.36f)
    }

    interface Listener {
        fun onAnimationEnd()
    }
}
