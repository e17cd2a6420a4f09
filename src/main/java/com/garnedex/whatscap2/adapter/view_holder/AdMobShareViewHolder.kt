/*
 * Shows an AdMob banner as a list row. The request and the listener are prepared once, when the
 * holder is created, but nothing loads until loadAd is called. A failed load is reported through
 * the listener with this row's position so the list can react.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.pixelad.mediation.PMAdmobDFPMediator

class AdMobShareViewHolder(parent: ViewGroup, callback: ShareItemListener?) : RecyclerView.ViewHolder(parent.inflate(R.layout.share_ad_item_admob)) {
    private val adView:AdView
    private lateinit var request:AdRequest
    /**
     * Must be assigned before a load can fail, because the failure callback reads it.
     */
    lateinit var originAdType:String

    init {
        adView = itemView.findViewById(R.id.admobView) as AdView
        request = AdRequest.Builder()
                .addCustomEventExtrasBundle(PMAdmobDFPMediator::class.java,null)
                .addTestDevice("99398BA8BD923689B243A8A5A7FACF19")
                .build()

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Utils.log("ADMOB MEDIATION LOADED")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                callback?.onAdFailure(adapterPosition,"admob",originAdType)
            }
        }

    }

    fun loadAd() {
        adView.loadAd(request)
    }
}
