/*
 * An ImageView that, in MATRIX scale type, scales its drawable to fill the padded area. It crops
 * the overflowing axis at a chosen position instead of always centring it. The matrix is rebuilt
 * whenever the frame changes or a new drawable or resource is set. The offsets are fractions of
 * the overflow, defaulting to 0.5 horizontally (centred) and 0 vertically (top-aligned).
 */
package com.garnedex.whatscap2.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class CropImageView : ImageView {

    private var mCropXCenterOffsetPct: Float? = null
    private var mCropYCenterOffsetPct: Float? = null

    /**
     * The getter throws if no value was set. The setter rejects values above 1.0 with
     * IllegalArgumentException.
     */
    var cropXCenterOffsetPct: Float
        get() {
            return mCropXCenterOffsetPct!!
        }
        set (dxPct) {
            if (dxPct > 1.0) {
                throw IllegalArgumentException("Value too large: Must be <= 1.0")
            }
            mCropXCenterOffsetPct = dxPct
        }

    var cropYCenterOffsetPct: Float
        get() {
            return mCropYCenterOffsetPct!!
        }
        set (dyPct) {
            if (dyPct > 1.0) {
                throw IllegalArgumentException("Value too large: Must be <= 1.0")
            }
            mCropYCenterOffsetPct = dyPct
        }

    private fun myConfigureBounds() {
        // Other scale types, or a null drawable, leave the matrix unchanged.
        if (scaleType === ScaleType.MATRIX && drawable != null) {

            val dwidth = drawable.intrinsicWidth
            val dheight = drawable.intrinsicHeight

            val m = Matrix()

            val vwidth = width - paddingLeft - paddingRight
            val vheight = height - paddingTop - paddingBottom

            var scale: Float
            var dx = 0f
            var dy = 0f

            // Scale to fill the view and shift the cropped axis by the configured offset
            if (dwidth * vheight > vwidth * dheight) {
                // The drawable is relatively wider than the view, so heights are matched and the
                // image shifts left. For example, a 200x100 drawable in a 100x100 view gives 20000
                // > 10000, scale = 1, and dx = (100 - 200) * 0.5 = -50, which shows the middle 100
                // pixels.
                val widthOffset = mCropXCenterOffsetPct ?: .5f
                scale = vheight.toFloat() / dheight.toFloat()
                dx = (vwidth - dwidth * scale) * widthOffset
            } else {
                // Otherwise widths are matched and the overflow is vertical. The default offset of
                // 0 keeps the top edge in view.
                val heightOffset = mCropYCenterOffsetPct ?: 0f
                scale = vwidth.toFloat() / dwidth.toFloat()
                dy = (vheight - dheight * scale) * heightOffset
            }

            m.setScale(scale, scale)
            // Adds 0.5 and truncates to get a whole-pixel translation.
            m.postTranslate((dx + .5f).toInt().toFloat(), (dy + .5f).toInt().toFloat())
            imageMatrix = m
        }
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        // Runs after the superclass applies the new size, so the width and height used for the
        // matrix are current.
        myConfigureBounds()
        return changed
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        myConfigureBounds()
    }

    override fun setImageResource(resId: Int) {
        super.setImageResource(resId)
        myConfigureBounds()
    }


    constructor (context: Context) : super(context)

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(21)
    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
}
