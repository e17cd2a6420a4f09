/*
 * Shows a Vpon banner as a list row and starts loading it as soon as the holder is created. Each
 * loadAd call builds a new request, replaces the listener and loads again. Only the failure
 * callback affects the list, by reporting the position, "vpon" and originAdType.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.vpadn.ads.VpadnAd
import com.vpadn.ads.VpadnAdListener
import com.vpadn.ads.VpadnAdRequest
import com.vpadn.ads.VpadnBanner

class AdVponShareViewHolder(parent: ViewGroup, val callback: ShareItemListener?) : RecyclerView.ViewHolder(parent.inflate(R.layout.share_ad_item_vpon)) {

    private val vponBanner:VpadnBanner
    lateinit var originAdType:String
    init {
        Utils.log("Ad vpon init")
        vponBanner = itemView.findViewById(R.id.vponBanner) as VpadnBanner
        loadAd()
    }

    fun loadAd(){

        // Each call builds a fresh request, so repeated loads share no request state.
        val request = VpadnAdRequest()

        vponBanner.adListener = object : VpadnAdListener() {
            override fun onVpadnPresentScreen(ad: VpadnAd?) {
                Utils.log("VPON-> SHOW")
            }

            override fun onVpadnDismissScreen(ad: VpadnAd?) {
                Utils.log("VPON-> DISMISS")
            }

            override fun onVpadnReceiveAd(ad: VpadnAd?) {
                Utils.log("VPON-> RECEIVED AD")
            }

            override fun onVpadnFailedToReceiveAd(ad: VpadnAd?, code: VpadnAdRequest.VpadnErrorCode?) {
                Utils.log("VPON-> FAILED TO LOAD, err#" + code)
                // adapterPosition is read when the failure arrives, so it gives the row's current
                // place, or RecyclerView.NO_POSITION if the holder is no longer bound.
                callback?.onAdFailure(adapterPosition,"vpon",originAdType)
            }
        }

        vponBanner.loadAd(request)
    }
}
