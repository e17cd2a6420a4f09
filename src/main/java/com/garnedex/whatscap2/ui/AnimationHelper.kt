/*
 * Builds unstarted height animators for one view. expand grows the view from its current height to
 * a given height, and collapse shrinks it back to the height read when the helper was created. On
 * each frame, the animated value is written into the view's layout params and a new layout is
 * requested.
 */
package com.garnedex.whatscap2.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class AnimationHelper(val targetView: View) {

    /**
     * This is read once, at construction. If the view has not been laid out yet, it is 0, and
     * collapse animates to that.
     */
    private val originalHeight = targetView.height

    fun expand(duration: Int, targetHeight: Int): Animator {

        val currentHeight = targetView.height

        targetView.visibility = View.VISIBLE

        val valueAnimator = ValueAnimator.ofInt(currentHeight, targetHeight)

        valueAnimator.addUpdateListener { animator ->
            targetView.layoutParams.height = animator.animatedValue as Int
            targetView.requestLayout()
        }

        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = duration.toLong()

        return valueAnimator
    }

    fun collapse(duration: Int): Animator {
        val valueAnimator = ValueAnimator.ofInt(targetView.height, originalHeight)

        valueAnimator.addUpdateListener { animator ->
            targetView.layoutParams.height = animator.animatedValue as Int
            targetView.requestLayout()
        }

        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = duration.toLong()

        return valueAnimator
    }

}
