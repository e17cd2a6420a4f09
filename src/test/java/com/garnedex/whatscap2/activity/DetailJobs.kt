package com.garnedex.whatscap2.activity

import android.support.v7.widget.RecyclerView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.fragment.ShareListFragment
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.WhoAmIResponse
import com.garnedex.whatscap2.core.App
import com.google.gson.JsonObject
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/* What the feed-row and detail-screen job tests share. */

/** As LoginActivity does once the page hands back the seed user's token: a temporary login, then GET /me. */
fun KotlinJobTest.logInAsFromThePage(userId: Int = 1, token: String = "token-ming") {
    App.handleTempLogin(userId.toString(), token)
    var done = false
    MeApi.whoAmI(object : WhoAmIResponse {
        override fun onSuccess(resp: JsonObject) {
            App.handleLogin(JSONObject(resp.toString()), token)
            done = true
        }
    })
    idleUntil("GET /me") { done }
}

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
