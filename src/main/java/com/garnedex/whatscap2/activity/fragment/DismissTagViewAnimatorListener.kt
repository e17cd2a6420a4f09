package com.garnedex.whatscap2.activity.fragment

import android.animation.AnimatorListenerAdapter

/**
 * The caption's fade-in when the tag view closes needs nothing done at its steps.
 */
class DismissTagViewAnimatorListener : AnimatorListenerAdapter()
