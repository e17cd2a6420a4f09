/*
 * A round button that draws a thumb-up or thumb-down icon over a ring background and pins itself
 * to the left or right edge of a RelativeLayout parent. The direction passed to the constructor
 * picks all of these together: the side, the icon, the outward shift and the accent colour. The
 * init block must run fully before any drawing, since onDraw needs iconBitmap and
 * updateBackgroundColor needs bgDrawable. Callers then pass a 0..100 ratio to
 * updateBackgroundColor to fade the ring from grey toward green (left) or red (right).
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.support.v4.view.ViewCompat
import android.widget.ImageView
import android.widget.RelativeLayout
import com.garnedex.whatscap2.R
import org.jetbrains.anko.dip

/**
 * Any direction other than DIRECTION_LEFT is handled as the right side: thumb-down, red, right
 * alignment and a positive shift.
 */
class ShareQueueVoteButton(context: Context, val direction: Int): ImageView(context) {
    lateinit var bodyPaint: Paint
    lateinit var iconBitmap: Bitmap
    lateinit var bgDrawable: GradientDrawable
    private var rootLayoutParams: RelativeLayout.LayoutParams? = null

    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var ringRadius: Float = 0f

    companion object {
        private val VOTE_BACKGROUND_STATIC_RGB = hashMapOf("r" to 196, "g" to 196, "b" to 196)
        private val VOTE_BACKGROUND_POSITIVE_RGB = hashMapOf("r" to 2, "g" to 184, "b" to 117)
        private val VOTE_BACKGROUND_NEGATIVE_RGB = hashMapOf("r" to 255, "g" to 82, "b" to 82)

        val DIRECTION_LEFT = 10
        val DIRECTION_RIGHT = 11
    }

    init {
        // The 48x86 dp box is vertically centred and pinned to the edge chosen by direction.
        rootLayoutParams = RelativeLayout.LayoutParams(context.dip(48F), context.dip(86F))
        rootLayoutParams?.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        rootLayoutParams?.addRule(if (direction == DIRECTION_LEFT) RelativeLayout.ALIGN_PARENT_LEFT else RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
        layoutParams = rootLayoutParams
        bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint.style = Paint.Style.FILL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            translationZ = 25F
        } else {
            ViewCompat.setTranslationZ(this, 25F)
        }
        // Decoded once here so onDraw can reuse it without decoding on every frame.
        iconBitmap = BitmapFactory.decodeResource(resources, getIcon())
        setBackgroundResource(R.drawable.transparent_ring)
        // This cast only works if transparent_ring inflates to a GradientDrawable, and it must
        // happen before the next call, which writes to bgDrawable.
        bgDrawable = background as GradientDrawable
        updateBackgroundColor(0)
        // Shifts the button 8dp outward, past its parent edge.
        translationX = if (direction == DIRECTION_LEFT) {
            -context.dip(8).toFloat()
        } else {
            context.dip(8).toFloat()
        }
    }

    /**
     * Ratios above 100 count as 100. For example, on the left side a ratio of 50 gives rgb(99,
     * 190, 156), because blue is 196 + 0.5 * (117 - 196) = 156.5, which truncates to 156.
     */
    fun updateBackgroundColor(ratio: Int) {
        val r = if (ratio > 100) 100 else ratio
        val BACKGROUND_SRC_RGB: HashMap<String, Int>
        BACKGROUND_SRC_RGB = if (direction == DIRECTION_LEFT) {
            VOTE_BACKGROUND_POSITIVE_RGB
        } else {
            VOTE_BACKGROUND_NEGATIVE_RGB
        }
        val mR = getColorByPercentage(r, VOTE_BACKGROUND_STATIC_RGB["r"]!!, BACKGROUND_SRC_RGB["r"]!!)
        val mG = getColorByPercentage(r, VOTE_BACKGROUND_STATIC_RGB["g"]!!, BACKGROUND_SRC_RGB["g"]!!)
        val mB = getColorByPercentage(r, VOTE_BACKGROUND_STATIC_RGB["b"]!!, BACKGROUND_SRC_RGB["b"]!!)
        val accentColor = Color.rgb(mR, mG, mB)
        bgDrawable.setColor(accentColor)
        // The fill and the 2dp stroke use the same colour, so the ring reads as one solid shape.
        bgDrawable.setStroke(context.dip(2), accentColor)
        invalidate()
    }

    private fun getIcon(): Int {
        return if (direction == DIRECTION_LEFT) {
            R.drawable.ic_thumb_up_white_24dp
        } else {
            R.drawable.ic_thumb_down_white_24dp
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nudges the icon 4dp against the 8dp outward translation, so it sits a little toward the
        // parent's centre.
        val paddingOffset = if (direction == DIRECTION_LEFT) context.dip(4F) else -context.dip(4F)
        val x: Float = width / 2F - iconBitmap.width / 2F + paddingOffset
        val y: Float = height / 2F - iconBitmap.height / 2F
        canvas.drawBitmap(iconBitmap, x, y, bodyPaint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2F
        centerY = h / 2F
        ringRadius = Math.min(w, h) / 2F
    }

    // Linear blend from srcColor to tarColor by percentage (0..100)
    private fun getColorByPercentage(percentage: Int, srcColor: Int, tarColor: Int) = ((percentage.toDouble() / 100) * (tarColor.toDouble() - srcColor.toDouble()) + srcColor.toDouble()).toInt()
}
