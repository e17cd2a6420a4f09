/*
 * Binds one board cell of a two-column profile grid in a RecyclerView. The constructor finds the
 * views and precomputes a square cell size plus left- and right-column margins. feed then fills
 * the cell for an adapter position: it stores the board, drops any earlier Picasso load, sizes the
 * thumbnail and title as squares, and picks the column margins from the position's parity. It then
 * applies the selected or unselected title background and loads the first image of the board's
 * last share. Clicks go out through BoardItemListener with the board and the position from the
 * latest feed call.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.ProfileBoardAdapter
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.MediaType
import com.garnedex.whatscap2.ui.RoundedCornerTransform
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class ProfileBoardItemViewHolder(parent: ViewGroup, layoutRes: Int, context: Context, listener: BoardItemListener) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {

    private val thumbnailImage: ImageView
    private val thumbnailTitle: TextView
    private val container: RelativeLayout

    /**
     * Set only by feed; onActionSelect reads it, so calling that before any feed throws
     * UninitializedPropertyAccessException.
     */
    lateinit var board: Board
    val callback: BoardItemListener
    private var appContext: Context
    private var pixelsPerFrame: Int
    private var exactPixels: Int
    private var leftContainerLayoutParams: RelativeLayout.LayoutParams
    private var rightContainerLayoutParams: RelativeLayout.LayoutParams
    /**
     * Gutter subtracted from the screen width before halving into two columns; it equals the sum
     * 12 + 6 + 6 + 12 of the dip column margins set below.
     */
    val margin: Int
        get() = 12 * 3

    init {
        this.thumbnailImage = itemView.findViewById<View>(R.id.thumbnailImage) as ImageView
        this.thumbnailTitle = itemView.findViewById<View>(R.id.thumbnailTitle) as TextView
        this.container = itemView.findViewById<View>(R.id.boardContainer) as RelativeLayout
        this.callback = listener
        this.appContext = context
        // Example: if getDeviceScreenWidth returns 1080, (1080 - 36) / 2 = 522, used as both width
        // and height of each square cell.
        this.pixelsPerFrame = (Utils.getDeviceScreenWidth(appContext) - margin) / 2
        // Used only as Picasso's resize target in feed, so the decoded bitmap is scaled to this
        // value.
        this.exactPixels = Utils.convertDp2Px(this.pixelsPerFrame.toFloat(), appContext).toInt()
        leftContainerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rightContainerLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Left-column cells get the wide gutter on the outer left edge and half of it toward the
        // middle; the right-column params mirror this.
        leftContainerLayoutParams.leftMargin = context.dip(12)
        leftContainerLayoutParams.rightMargin = context.dip(6)
        rightContainerLayoutParams.leftMargin = context.dip(6)
        rightContainerLayoutParams.rightMargin = context.dip(12)
    }

    fun onActionSelect() {
        thumbnailTitle.background = ResourcesCompat.getDrawable(appContext.resources, 2131230983, null)
        // A board with no last share has no image to show, so a transparent drawable fills the
        // thumbnail while selected.
        if (board.lastShare == null) {
            val placeHolderColor = ColorDrawable(ContextCompat.getColor(appContext, android.R.color.transparent))
            thumbnailImage.setImageDrawable(placeHolderColor)
        }
    }

    fun onActionDeselect() {
        thumbnailTitle.background = ResourcesCompat.getDrawable(appContext.resources, 2131230984, null)
    }

    fun feed(itemObj: ProfileBoardAdapter.ProfileBoardItemObject, i: Int) {
        this.board = itemObj.board
        // A recycled holder may still have a load pending for the previous board; cancelling and
        // clearing keeps that image out of this cell, which matters when this board loads nothing.
        Picasso.get().cancelRequest(this.thumbnailImage)
        this.thumbnailImage.setImageDrawable(null)

        this.thumbnailImage.layoutParams = RelativeLayout.LayoutParams(
                pixelsPerFrame, pixelsPerFrame)

        this.thumbnailTitle.layoutParams = RelativeLayout.LayoutParams(
                pixelsPerFrame, pixelsPerFrame)

        this.thumbnailTitle.text = board.name

        // Even positions use the left-column params, odd ones the right: position 4 gets 12 left
        // and 6 right dip, position 3 gets 6 left and 12 right.
        container.layoutParams = when (i % 2) {
            0 -> leftContainerLayoutParams
            else -> rightContainerLayoutParams
        }

        // Save left, right, top, bottom padding
        val L = this.thumbnailTitle.paddingLeft
        val R = this.thumbnailTitle.paddingRight
        val T = this.thumbnailTitle.paddingTop
        val B = this.thumbnailTitle.paddingBottom

        // Setting a background drawable can replace the view's padding with the drawable's own
        // padding, which is why the values captured above are restored afterwards.
        when (itemObj.isSelected) {
            true -> onActionSelect()
            false -> onActionDeselect()
        }

        // Set padding back
        this.thumbnailTitle.setPadding(L, T, R, B)

        // Rebound on every feed so the click reports the position i of this bind; board is read
        // when the click happens.
        this.container.onClick {
            callback.onBoardClick(board, i)
        }

        if (board.lastShare != null) {
            val share = board.lastShare!!
            val firstMedia = share.mediaList.firstOrNull()
            // Only an image-typed first media is loaded; otherwise the thumbnail stays cleared
            // from the start of feed.
            if (firstMedia != null && firstMedia.type == MediaType.Image) {
                val picassoRequest = Picasso.get().load(firstMedia.normalUrl)
                picassoRequest.resize(exactPixels, exactPixels)
                // centerCrop fills the resized square without distortion, and noFade shows the
                // result without Picasso's fade-in.
                picassoRequest.transform(RoundedCornerTransform())
                picassoRequest.noFade()
                picassoRequest.centerCrop()

                picassoRequest.into(this.thumbnailImage, object : Callback {
                    override fun onSuccess() {

                    }

                    override fun onError(e: Exception) {
                    }
                })
            }
        }
    }

    /**
     * Shared by both profile board holders: board cells report onBoardClick, the upload cell
     * reports onUserUploadClick.
     */
    interface BoardItemListener {
        fun onBoardClick(board: Board, position: Int)
        fun onUserUploadClick()
    }


}
