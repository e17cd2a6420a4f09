package com.garnedex.whatscap2.activity

import android.support.v7.widget.RecyclerView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ShareListFragment
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/* What the feed-row and detail-screen job tests share. */

/** The program's start up to MainActivity (its controller), with the feed's hot tab loaded. */
fun KotlinJobTest.openFeed(): Pair<ActivityController<MainActivity>, ShareListFragment> {
    val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    idleUntil("MainActivity to start") { shadowOf(launch).peekNextStartedActivity() != null }
    val screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launch).nextStartedActivity).setup()
    var list: ShareListFragment? = null
    idleUntil("the feed") {
        list = screen.get().supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<ShareListFragment>().firstOrNull { it.arguments?.getString("order_mode") == "hot" }
        (list?.listAdapter?.getItems()?.size ?: 0) > 0
    }
    return screen to list!!
}

/** The feed row of the share, scrolled into view. */
fun KotlinJobTest.row(list: ShareListFragment, shareId: Int): PhotoShareViewHolder {
    val recycler = list.view!!.findViewById<RecyclerView>(R.id.recyclerView)
    val position = list.listAdapter!!.findShareById(shareId)
    recycler.scrollToPosition(position)
    idleUntil("the row") { recycler.findViewHolderForAdapterPosition(position) != null }
    return recycler.findViewHolderForAdapterPosition(position) as PhotoShareViewHolder
}

/** The detail screen as a tap on the share's image in the feed opens it (ShareListFragment.openShareDetail). */
fun KotlinJobTest.openDetail(shareId: Int): ShareDetailActivity {
    val (main, list) = openFeed()
    row(list, shareId).wcImageView.performClick()
    return next(main.get(), ShareDetailActivity::class.java)
}
