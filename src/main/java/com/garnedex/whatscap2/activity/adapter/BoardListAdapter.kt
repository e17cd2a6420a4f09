/*
 * Shows a paged list of Board items followed by one extra footer row that works as a loading
 * indicator and, once setIsListEnded is called, shows an end message. Pages are appended through
 * feed, which grows dataList and notifies only the inserted range, so earlier rows are not
 * rebound. getItemCount reports one more row than dataList holds, and getItemViewType picks the
 * footer for that last position, so dataList is never indexed for it.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.view_holder.BoardListItemViewHolder
import com.garnedex.whatscap2.common.LoadingViewHolder
import com.garnedex.whatscap2.model.Board

import org.jetbrains.anko.runOnUiThread

class BoardListAdapter(
        private val listener: BoardListItemViewHolder.BoardListItemListener,
        private val context: Context
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_BOARD = 1024
        private const val VIEW_TYPE_LOADING = 2048
    }

    /**
     * Read only when the footer is bound; nothing here sets it back to false.
     */
    private var isEnded = false
    private var dataList : List<Board> = listOf()
    private val appContext = context

    fun feed(subList: List<Board>) {
        val oldSize = dataList.size
        dataList += subList
        notifyItemRangeInserted(oldSize, subList.size)
    }

    override fun getItemViewType(position: Int): Int {
        // With 3 boards itemCount is 4, so position 3 is the footer and positions 0 to 2 are
        // boards.
        return if (position + 1 == itemCount) {
            VIEW_TYPE_LOADING
        } else VIEW_TYPE_BOARD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_BOARD) {
            BoardListItemViewHolder(parent, R.layout.view_holder_board_list, listener, appContext)
        } else {
            LoadingViewHolder(parent, R.layout.view_holder_loading)
        }
    }

    fun setIsListEnded() {
        isEnded = true
        appContext.runOnUiThread {
            // The footer always sits at itemCount - 1, so only that row is rebound to show the
            // ended state.
            notifyItemChanged(itemCount - 1)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BoardListItemViewHolder) {
            holder.bind(dataList[position])
        } else {
            (holder as LoadingViewHolder).setIsEnd(isEnded, if (dataList.size == 0) "沒有收藏夾" else "沒有更多了")
        }
    }

    override fun getItemCount(): Int {
        return dataList.size + 1
    }


}
