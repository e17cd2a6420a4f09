package com.garnedex.whatscap2.activity

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareListResponse
import com.garnedex.whatscap2.api.general.WhoAmIResponse
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.garnedex.whatscap2.model.Share
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** What the detail-screen job tests share: the app pointed at a fresh server, a seed user's login, waiting. */

fun startServer(): StubServer = StubServer.start().also {
    Constants.BASE_URL = it.baseUrl()
    Constants.LOGIN_HOST_URL = it.loginHostUrl()
}

/** Runs the main looper (and its delayed posts) until done() holds, while the server answers on its threads. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    }
    assertTrue("timed out", done())
}

/** As LoginActivity does once the page hands back the seed user's token: a temporary login, then GET /me. */
fun logIn(userId: Int = 1, token: String = "token-ming") {
    App.handleTempLogin(userId.toString(), token)
    var done = false
    MeApi.whoAmI(object : WhoAmIResponse {
        override fun onSuccess(resp: com.google.gson.JsonObject) {
            App.handleLogin(JSONObject(resp.toString()), token)
            done = true
        }
    })
    idleUntil { done }
}

/** The feed's first page (hot), as ShareListFragment loads it. */
fun hotFeed(): List<Share> {
    var items: List<Share>? = null
    ShareApi.fetchList("/share/latest", linkedMapOf("order" to "hot", "page" to 1), object : ShareListResponse {
        override fun onSuccess(allAccessible: Boolean, shares: List<Share>) { items = shares }
        override fun onError(error: ApiError) = throw AssertionError(error.message)
    })
    idleUntil { items != null }
    return items!!
}

/** The Intent ShareListFragment.openShareDetail builds for the feed's hot tab, opening the share at position. */
fun detailIntent(shares: List<Share>, position: Int) = Intent(RuntimeEnvironment.getApplication(), ShareDetailActivity::class.java).putExtras(Bundle().apply {
    putParcelableArrayList(ShareDetailActivity.EXT_SHARE, ArrayList(shares))
    putInt(ShareDetailActivity.EXT_POS, position)
    putInt(ShareDetailActivity.EXT_TARGET_SHAREID, shares[position].shareId)
    putParcelable(ShareDetailActivity.EXT_TAG, null)
    putString(ShareDetailActivity.EXT_QUERY_STRING, null)
    putInt(ShareDetailActivity.EXT_LAST_REQUEST_PAGE, 1)
    putString(ShareDetailActivity.EXT_ENDPOINT, "/share/latest")
    putString(ShareDetailActivity.EXT_ORDER_MODE, "hot")
})

/** The app's main screen as LaunchActivity opens it, with the feed's hot tab loaded. */
fun openFeed(): Pair<MainActivity, com.garnedex.whatscap2.activity.fragment.ShareListFragment> {
    val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var list: com.garnedex.whatscap2.activity.fragment.ShareListFragment? = null
    idleUntil {
        list = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<com.garnedex.whatscap2.activity.fragment.ShareListFragment>()
            .firstOrNull { it.arguments?.getString("order_mode") == "hot" }
        (list?.listAdapter?.getItems()?.size ?: 0) > 0
    }
    return main to list!!
}

/** The feed row of the share, scrolled into view. */
fun row(list: com.garnedex.whatscap2.activity.fragment.ShareListFragment, shareId: Int): com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder {
    val recycler = list.view!!.findViewById<android.support.v7.widget.RecyclerView>(com.garnedex.whatscap2.R.id.recyclerView)
    val position = list.listAdapter!!.findShareById(shareId)
    recycler.scrollToPosition(position)
    idleUntil { recycler.findViewHolderForAdapterPosition(position) != null }
    return recycler.findViewHolderForAdapterPosition(position) as com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
}
