/*
 * A ViewPager whose swipe interception can be switched off, with a special case for one fragment.
 * When the pager uses ShareListContainerPagerAdapter and the current page is a
 * ShareQueue2Fragment, an ACTION_DOWN is intercepted only near the left edge and outside the vote
 * button's vertical range. The canSwipe flag does not apply to that case. All other events go to
 * ViewPager and are masked by canSwipe.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Rect
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

import com.garnedex.whatscap2.activity.fragment.ShareListContainerFragment
import com.garnedex.whatscap2.activity.fragment.ShareQueue2Fragment

/**
 * view pager whose swiping can be switched off
 */
class DeactivatableViewPager : ViewPager {

    private var canSwipe = true

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {

    }

    fun shouldSwipe(canSwipe: Boolean) {
        this.canSwipe = canSwipe
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {


        if (adapter is ShareListContainerFragment.ShareListContainerPagerAdapter) {
            val adapter: ShareListContainerFragment.ShareListContainerPagerAdapter =
                    adapter as ShareListContainerFragment.ShareListContainerPagerAdapter
            // The fragment may be absent, in which case the is-check below fails and the default
            // path runs.
            val fragment: Fragment? = adapter.getRegisteredFragment(currentItem)

            if (fragment is ShareQueue2Fragment && ev.action == MotionEvent.ACTION_DOWN) {
                val outRect: Rect = Rect()
                // With a null button the rect stays (0,0,0,0), so any touch with rawY above 0
                // counts as outside.
                if (fragment.votePositiveBtn != null) {
                    fragment.votePositiveBtn!!.getLocalVisibleRect(outRect)
                }
                if (ev.rawY < outRect.top || ev.rawY > outRect.bottom) {
                    // Example: a touch at rawX 40 outside the button band is intercepted, while
                    // one at rawX 150 is not.
                    if (ev.rawX < 100) {
                        return true
                    }
                }
                return false
            }
        }

        try {
            // The superclass runs first, keeping its drag tracking up to date, and its result is
            // then masked by canSwipe. Any exception from it means no interception.
            return super.onInterceptTouchEvent(ev) && canSwipe
        } catch (ex: Exception) {
            return false
        }

    }

}
