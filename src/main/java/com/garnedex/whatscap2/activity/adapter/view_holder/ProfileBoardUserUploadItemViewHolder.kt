/*
 * Shows the fixed user-upload cell of the profile board grid, using the same BoardItemListener as
 * the board cells. The constructor finds the views, computes the same square cell size as
 * ProfileBoardItemViewHolder and wires a click that calls onUserUploadClick. invoke() is then
 * called at bind time to size the container, thumbnail and title to that square with left-column
 * margins.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class ProfileBoardUserUploadItemViewHolder(parent: ViewGroup, layoutRes: Int, context: Context, listener: ProfileBoardItemViewHolder.BoardItemListener) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {

    private val thumbnailImage: ImageView
    private val thumbnailTitle: TextView
    private val container: RelativeLayout
    val callback: ProfileBoardItemViewHolder.BoardItemListener

    private var appContext: Context
    private var pixelsPerFrame: Int
    /**
     * Same 36 gutter as the board cells, so this cell's size lines up with their columns.
     */
    val margin: Int
        get() = 12 * 3
    private var exactPixels: Int

    init {
        callback = listener
        appContext = context
        this.thumbnailImage = itemView.findViewById<View>(R.id.thumbnailImage) as ImageView
        this.thumbnailTitle = itemView.findViewById<View>(R.id.thumbnailTitle) as TextView
        this.container = itemView.findViewById<View>(R.id.boardContainer) as RelativeLayout
        this.pixelsPerFrame = (Utils.getDeviceScreenWidth(appContext) - margin) / 2
        this.exactPixels = Utils.convertDp2Px(this.pixelsPerFrame.toFloat(), appContext).toInt()

        // Wired once here because the callback takes no board or position, so nothing changes
        // between binds.
        this.container.onClick {
            callback.onUserUploadClick()
        }

    }

    operator fun invoke() {

        val layoutParams = RelativeLayout.LayoutParams(pixelsPerFrame, pixelsPerFrame)

        // Start 12 and end 6 dip match the margins of an even-position board cell, placing this
        // cell like a left-column cell.
        layoutParams.marginStart = appContext.dip(12)
        layoutParams.marginEnd = appContext.dip(6)

        this.container.layoutParams = layoutParams

        // The thumbnail's existing layout params are edited in place, while the title gets fresh
        // RelativeLayout params of the same square size.
        this.thumbnailImage.layoutParams.height = pixelsPerFrame
        this.thumbnailImage.layoutParams.width = pixelsPerFrame

        this.thumbnailTitle.layoutParams = RelativeLayout.LayoutParams(
                pixelsPerFrame, pixelsPerFrame)
    }
}
