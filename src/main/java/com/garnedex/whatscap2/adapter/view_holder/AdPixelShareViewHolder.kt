/*
 * Shows an AdControl banner as a list row and configures it as soon as the holder is created. The
 * ad is shown only after the listener hears that loading completed. A failure goes to the listener
 * with the position, the network tag "pixel" and originAdType.
 */
package com.garnedex.whatscap2.adapter.view_holder

import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.core.Constants
import com.pixelad.AdControl

class AdPixelShareViewHolder(parent: ViewGroup,val callback: ShareItemListener?) : RecyclerView.ViewHolder(parent.inflate(R.layout.share_ad_item_pixel)) {
    val adControl: AdControl
    lateinit var originAdType:String
    init {
        Utils.log("Ad pixel init")
        adControl = itemView.findViewById(R.id.adControlView) as AdControl
        // This runs during construction, so originAdType is still unset here; it must be assigned
        // before a failure callback fires.
        loadAd()
    }

    fun loadAd() {
        adControl.setSID(Constants.ADCONTROL_CELLAD_SID)
        adControl.onPMAdListener = object : AdControl.OnPMAdListener {
            override fun onAdLoadCompleted() {
                adControl.showAd()
            }

            override fun onFeedCompleted() {
            }

            override fun onBrowserClosed() {
            }

            override fun onFailedToLoad(e: Exception?) {
                Utils.log("PIXEL AD FAILED TO LOAD")
                Utils.log(e.toString() + " , " + e?.message)
                callback?.onAdFailure(adapterPosition,"pixel",originAdType)
            }

        }
    }
}
