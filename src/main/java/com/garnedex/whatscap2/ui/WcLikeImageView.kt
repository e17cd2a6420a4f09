/*
 * Custom view that draws a heart and a like count side by side. setLike stores the state and
 * relays out because the width depends on the count, and actionLike derives the new state from the
 * old one. Measuring and drawing both build on heartSize, gap and the count text.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/**
 * The like button: a heart (red and filled when liked, grey outline when not) and the like count
 * beside it. actionLike shows the tap at once, from the state before the tap, with a short pulse.
 */
class WcLikeImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val density = resources.displayMetrics.density
    private val heartSize = 22 * density
    private val gap = 6 * density
    /**
     * The stroke width only shows when the heart is drawn as an outline.
     */
    private val heartPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2 * density }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // scaledDensity makes the count follow the user's font-size setting.
        textSize = 14 * resources.displayMetrics.scaledDensity
        color = Color.parseColor("#606060")
    }
    private val heart = Path()
    var isLiked = false
        private set
    var likeCount = 0
        private set

    fun setLike(isLiked: Boolean, likeCount: Int) {
        this.isLiked = isLiked
        this.likeCount = likeCount
        // The count's text width changes the measured width, so a relayout is needed along with
        // the redraw.
        requestLayout()
        invalidate()
    }

    /** Toggles from wasLiked: a like adds one to the count, an unlike takes one off. */
    fun actionLike(wasLiked: Boolean) {
        // Not liked with 5 likes becomes liked with 6. Liked with a count of 0 stays at 0 because
        // of the max.
        setLike(!wasLiked, Math.max(0, likeCount + if (wasLiked) -1 else 1))
        // Scales to 1.2 over 100 ms and back over another 100 ms.
        animate().scaleX(1.2f).scaleY(1.2f).setDuration(100).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(100)
        }
    }

    /**
     * A count of 0 shows no text, and onMeasure then leaves out the gap as well.
     */
    private fun countText() = if (likeCount > 0) likeCount.toString() else ""

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val text = countText()
        // A heart of 22 dp, a gap of 6 dp and text "12" make the width 28 dp plus the text width
        // plus padding.
        val width = paddingLeft + paddingRight + heartSize + if (text.isEmpty()) 0f else gap + textPaint.measureText(text)
        val height = paddingTop + paddingBottom + Math.max(heartSize, textPaint.fontSpacing)
        setMeasuredDimension(resolveSize(Math.ceil(width.toDouble()).toInt(), widthMeasureSpec),
            resolveSize(Math.ceil(height.toDouble()).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val s = heartSize
        val left = paddingLeft.toFloat()
        // Centres the heart vertically within the padded height.
        val top = paddingTop + (height - paddingTop - paddingBottom - s) / 2
        heart.reset()
        // Starts at the bottom tip, and each cubic draws one lobe, meeting at the notch at 0.28 of
        // the height.
        heart.moveTo(left + s / 2, top + s * 0.9f)
        heart.cubicTo(left - s * 0.1f, top + s * 0.5f, left + s * 0.15f, top, left + s / 2, top + s * 0.28f)
        heart.cubicTo(left + s * 0.85f, top, left + s * 1.1f, top + s * 0.5f, left + s / 2, top + s * 0.9f)
        heart.close()
        // Style and colour are reset on every draw because one paint serves both states.
        heartPaint.style = if (isLiked) Paint.Style.FILL else Paint.Style.STROKE
        heartPaint.color = if (isLiked) Color.parseColor("#e53935") else Color.parseColor("#909090")
        canvas.drawPath(heart, heartPaint)
        val text = countText()
        if (text.isNotEmpty()) {
            // ascent is negative, so subtracting half of ascent plus descent puts the glyphs'
            // middle on the view's centre line.
            val baseline = paddingTop + (height - paddingTop - paddingBottom) / 2 - (textPaint.ascent() + textPaint.descent()) / 2
            canvas.drawText(text, left + s + gap, baseline, textPaint)
        }
    }
}
