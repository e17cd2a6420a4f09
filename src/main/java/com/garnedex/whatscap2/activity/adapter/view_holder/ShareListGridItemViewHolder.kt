/*
 * Binds one cell of a square-thumbnail grid of shares with columnCount columns. feed computes the
 * cell size from the screen width and applies the selection overlay through onActionSelect or
 * onActionDeselect. It then loads the share's first media with Picasso, or clears the thumbnail
 * when the share has none. Selection is drawn as a foreground drawable on the container, so the
 * image underneath stays as it is.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.ShareListGridAdapter
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class ShareListGridItemViewHolder(parent: ViewGroup, layoutRes: Int, context: Context, private val columnCount: Int) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {

    private val container: FrameLayout
    private val thumbnail: ImageView
    private val appContext: Context

    init {
        this.container = itemView.findViewById<View>(R.id.container) as FrameLayout
        this.thumbnail = itemView.findViewById<View>(R.id.thumbnailImage) as ImageView
        this.appContext = context
    }

    fun feed(shareObj: ShareListGridAdapter.ShareObject, i: Int) {
        val share = shareObj.share

        // Recomputed on every bind; example: a width of 1080 with 3 columns gives 360 per side. A
        // columnCount of 0 throws ArithmeticException.
        val pixelsPerFrame = Utils.getDeviceScreenWidth(appContext) / columnCount
        val exactPixels = Utils.convertDp2Px(pixelsPerFrame.toFloat(), appContext).toInt()

        this.thumbnail.layoutParams = FrameLayout.LayoutParams(pixelsPerFrame, pixelsPerFrame)

        when (shareObj.isSelected) {
            true -> onActionSelect()
            false -> onActionDeselect()
        }

        // The first media is loaded whatever its type; a new into() on the same ImageView
        // supersedes any pending Picasso request for it.
        if (share.mediaList.isNotEmpty()) {
            val curMedia = share.mediaList[0]
            val picassoRequest = Picasso.get().load(curMedia.normalUrl)
            picassoRequest.resize(exactPixels, exactPixels)
            picassoRequest.centerCrop()
            picassoRequest.into(this.thumbnail, object : Callback {
                override fun onSuccess() {}
                override fun onError(e: Exception) {
                }
            })
        } else {
            // With no new request, nothing would replace an earlier load, so a recycled cell is
            // cancelled and emptied here.
            Picasso.get().cancelRequest(this.thumbnail)
            this.thumbnail.setImageDrawable(null)
        }
    }

    fun onActionSelect() {
        this.container.foreground = ResourcesCompat.getDrawable(appContext.resources, 2131230895, null)
    }

    fun onActionDeselect() {
        // Clearing the foreground removes the overlay set by onActionSelect.
        container.foreground = null
    }
}
