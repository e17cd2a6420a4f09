/*
 * A Runnable, so the fragment can post it and hide the cover later.
 */
package com.garnedex.whatscap2.activity.fragment

import android.view.View
import com.garnedex.whatscap2.R

/**
 * Hides the cover that appendTextToChip shows over the chips while they are redrawn.
 */
class ChipCoverHider(private val fragment: CreateShareFragment) : Runnable {
    override fun run() {
        // Does nothing once the fragment has no view or no chipCover.
        fragment.view?.findViewById<View>(R.id.chipCover)?.visibility = View.GONE
    }
}
