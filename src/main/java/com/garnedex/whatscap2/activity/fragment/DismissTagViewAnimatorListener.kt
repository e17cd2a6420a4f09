package com.garnedex.whatscap2.activity.fragment

import android.animation.Animator

/**
 * The caption's fade-in when the tag view closes needs nothing done at its steps.
 */
class DismissTagViewAnimatorListener : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {}

    override fun onAnimationEnd(animation: Animator) {}

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
