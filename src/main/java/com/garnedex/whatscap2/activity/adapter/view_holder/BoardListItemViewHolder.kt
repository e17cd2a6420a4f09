/*
 * Binds a Board into a RecyclerView row: its title, a share-count label, a thumbnail taken from
 * the first media of the board's last share, and a row click that goes to BoardListItemListener.
 * bind shows the plain row. bindWithBookmark first shows and wires the bookmark indicator, then
 * runs the same execute path.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.BookmarkedBoardListAdapter
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.Media
import com.squareup.picasso.Picasso

import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class BoardListItemViewHolder(parent: ViewGroup,
                              layoutId: Int,
                              val _listener : BoardListItemListener,
                              private val appContext: Context
): RecyclerView.ViewHolder(parent.inflate(layoutId)) {

    /**
     * Thumbnail size in pixels, converted from 42dp. At density 2.0 this gives 84, so Picasso
     * loads an 84x84 center-cropped image.
     */
    private val _card_width = appContext.dip(42f)

    public interface BoardListItemListener {
        fun onClick(board: Board)
        fun onInvokeBookmark(board: Board, isBookmarked : Boolean)
    }

    private val boardTitle: TextView = itemView.findViewById(R.id.board_title)
    private val boardThumbnail: ImageView = itemView.findViewById(R.id.board_thumbnail)
    private val boardCount: TextView = itemView.findViewById(R.id.board_count)


    fun bindWithBookmark(bobj : BookmarkedBoardListAdapter.BoardObject) {
        itemView.findViewById<ImageView>(R.id.bookmarkedIndicator).visibility = View.VISIBLE
        // The click passes the bookmark state captured at bind time, so the listener decides how
        // to toggle it.
        itemView.findViewById<ImageView>(R.id.bookmarkedIndicator).onClick {
            _listener.onInvokeBookmark(bobj.board, bobj.isBookmarked)
        }
        if (bobj.isBookmarked)
            itemView.findViewById<ImageView>(R.id.bookmarkedIndicator).setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_bookmark_fill))
        else
            itemView.findViewById<ImageView>(R.id.bookmarkedIndicator).setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.ic_bookmark_border))

        execute(bobj.board)
    }
    fun execute(board: Board) {
        boardTitle.text = board.name

        // A count of zero or below shows the fixed no-share label instead of a number.
        if (board.noOfShare > 0) {
            boardCount.text = "${board.noOfShare} 個分享"
        } else {
            boardCount.text = "沒有分享"
        }
        // Only the first media item is loaded. An empty media list takes the else branch, the same
        // as a null last share.
        if (board.lastShare != null && board.lastShare.mediaList.isNotEmpty()) {

            Picasso.get().load((board.lastShare!!.mediaList[0] as Media).normalUrl).resize(_card_width, _card_width).centerCrop().into(boardThumbnail)
        } else {
            // Recycled rows need this cancel: a load started for an earlier board could finish
            // later and fill this row's cleared thumbnail.
            Picasso.get().cancelRequest(boardThumbnail)
            boardThumbnail.setImageDrawable(null)
        }

        // This is set on every bind, so the click reports the board most recently bound to this
        // holder.
        itemView.onClick {
            _listener.onClick(board)
        }
    }
    fun bind(board: Board) {
        execute(board)
    }
}
