/*
 * Callbacks that share rows and ad rows use to hand user actions and ad failures to the screen
 * that owns the list. Most of them pass the adapter position so the host can update that row.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.view.View

import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.Tag

interface ShareItemListener {

    fun invokeLogin()

    fun openShareDetail(position: Int,share: Share, iv:View?)

    fun likeShare(position: Int,share: Share, isLike:Boolean)

    fun invokeShareAction(position: Int,share: Share)

    fun invokeDownloadShare(position: Int,share: Share)

    fun invokeBookmark(position: Int,share: Share)

    fun invokeUnBookmark(position: Int,share: Share)

    fun invokeURL(url:String)

    fun onInvokeSpoilered(position: Int)

    fun onTagClicked(position: Int,tag:Tag)

    /**
     * type is the network that failed, such as "admob", "pixel" or "vpon".
     */
    fun onAdFailure(position: Int,type:String,originAdType:String)

}
