/*
 * Draws a circle and then a mark over 600 ms. progress goes from 0 to 1, with the first half
 * drawing the circle and the second half drawing the subclass's mark(size) path. Subclasses start
 * it with animateMark, and clear cancels it and blanks the view.
 */
package com.garnedex.whatscap2.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

/**
 * Base of SuccessView and ErrorView: a circle with a mark inside, drawn stroke by stroke.
 */
abstract class MarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    protected abstract val color: Int
    /**
     * Lazy because color is overridden in a subclass and only set after this constructor has run.
     * An eager paint would read 0.
     */
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            // A width of 3 dp, which is 9 px on a density-3 screen.
            strokeWidth = 3 * resources.displayMetrics.density
            color = this@MarkView.color
        }
    }
    private var progress = 0f
    private var animator: ValueAnimator? = null

    /** The mark inside a square of side [size], as one or more contours. */
    protected abstract fun mark(size: Float): Path

    protected fun animateMark(delay: Int, onEnd: () -> Unit) {
        // Cancels any previous run first, so two animations never fight over progress.
        clear()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 600
            startDelay = delay.toLong()
            addUpdateListener { progress = it.animatedValue as Float; invalidate() }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) = onEnd()
            })
            start()
        }
    }

    fun clear() {
        // Listeners are removed before cancel, because a cancelled animator still reports
        // onAnimationEnd, which would fire onEnd for a run that was replaced.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        progress = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before the first update or after clear.
        if (progress <= 0f) return
        // Uses the smaller inner side. A 200x120 view with 10 px padding all round gives a size of
        // 100.
        val size = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        // The radius is shrunk by one stroke width so the half-stroke outside the circle is not
        // clipped.
        val inset = paint.strokeWidth
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        val circle = Path().apply { addCircle(size / 2, size / 2, size / 2 - inset, Path.Direction.CW) }
        // At progress 0.25 half the circle is drawn, and from 0.5 on the whole circle.
        drawPart(canvas, circle, Math.min(1f, progress * 2))
        // At progress 0.75 each mark contour is half drawn.
        if (progress > 0.5f) drawPart(canvas, mark(size), (progress - 0.5f) * 2)
        canvas.restore()
    }

    private fun drawPart(canvas: Canvas, path: Path, fraction: Float) {
        // Each contour is cut to the same fraction of its own length, so all strokes of the mark
        // grow together.
        val measure = PathMeasure(path, false)
        do {
            val part = Path()
            // The segment starts with a moveTo so it draws from the contour's start.
            measure.getSegment(0f, measure.length * fraction, part, true)
            canvas.drawPath(part, paint)
        } while (measure.nextContour())
    }
}
