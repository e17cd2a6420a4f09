/*
 * Red variant of MarkView whose mark is a cross. startAnim runs the base animation and forwards
 * its end to the listener.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Path
import android.util.AttributeSet

/**
 * A red cross in a circle, drawn after delay ms; the listener hears when it is complete.
 */
class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MarkView(context, attrs) {
    /**
     * Initialised in the subclass, which is why MarkView reads it lazily.
     */
    override val color = Color.parseColor("#e53935")

    /**
     * Any running animation is cleared first, so only the latest startAnim ends with a callback.
     */
    fun startAnim(delay: Int, listener: Listener) = animateMark(delay) { listener.onAnimationEnd() }

    override fun mark(size: Float) = Path().apply {
        // Two separate contours, which drawPart grows at the same time. In a 100 px square each
        // runs from 35 px to 65 px.
        moveTo(size * 0.35f, size * 0.35f)
        lineTo(size * 0.65f, size * 0.65f)
        moveTo(size * 0.65f, size * 0.35f)
        lineTo(size * 0.35f, size * 0.65f)
    }

    interface Listener {
        fun onAnimationEnd()
    }
}
