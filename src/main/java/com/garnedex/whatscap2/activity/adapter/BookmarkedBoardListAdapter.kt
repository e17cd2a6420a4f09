/*
 * Lists boards that each carry a bookmark flag, starting as bookmarked, and lets that flag be
 * switched in place without removing the row. feed fills dataList and boardIdList together, so
 * index i in boardIdList holds the id of the board at index i in dataList. isExist and
 * toggleBookmarked rely on that alignment to find a row by board id.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.view_holder.BoardListItemViewHolder
import com.garnedex.whatscap2.model.Board

class BookmarkedBoardListAdapter(
        private val listener: BoardListItemViewHolder.BoardListItemListener,
        private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class BoardObject(val board: Board) {
        var isBookmarked: Boolean = true
    }

    private val dataList = arrayListOf<BoardObject>()
    private val appContext = context
    /**
     * Duplicate ids are kept; indexOf then finds the first matching row.
     */
    private val boardIdList = arrayListOf<String>()

    fun feed(subList: List<Board>) {
        val oldSize = dataList.size
        subList.forEach {
            dataList.add(BookmarkedBoardListAdapter.BoardObject(it))
            boardIdList.add(it.boardId)
        }
        notifyItemRangeInserted(oldSize, subList.size)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return BoardListItemViewHolder(parent, R.layout.view_holder_board_list, listener, appContext)
    }

    fun isExist(board: Board): Boolean {
        return boardIdList.contains(board.boardId)
    }

    fun toggleBookmarked(board: Board, isBookmarked: Boolean) {
        val index = boardIdList.indexOf(board.boardId)
        dataList[index].isBookmarked = isBookmarked
        // Only the changed row is rebound, so the item stays in the list with its new flag.
        notifyItemChanged(index)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every row uses BoardListItemViewHolder, since onCreateViewHolder builds no other type.
        val boardHolder = holder as BoardListItemViewHolder
        val data = dataList[position]
        boardHolder.bindWithBookmark(data)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

}
