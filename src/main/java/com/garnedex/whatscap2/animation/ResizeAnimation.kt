/*
 * Each frame sets the layout height and asks for a new layout; the constructor takes the target
 * height before the start height.
 */
package com.garnedex.whatscap2.animation

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Animates the view's layout height from fromHeight to toHeight.
 */
class ResizeAnimation(private val view: View, private val toHeight: Int, private val fromHeight: Int) : Animation() {
    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // e.g. 100 to 300 at interpolatedTime 0.25 gives 150; toInt drops any fraction.
        view.layoutParams.height = (fromHeight + (toHeight - fromHeight) * interpolatedTime).toInt()
        view.requestLayout()
    }

    override fun willChangeBounds() = true
}
