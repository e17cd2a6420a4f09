/*
 * Shows a list whose first row is always an upload entry and whose other rows are boards with a
 * selection flag. dataList keeps a placeholder string at index 0 for that first row, so adapter
 * positions match dataList indexes directly; getItemViewType, onBindViewHolder and getItemAt all
 * treat position 0 apart for that reason. feed appends boards, toggleActionSelected flips one row,
 * and reset and clearAllSelectedItems restore the empty or unselected state while keeping the
 * placeholder.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.view_holder.ProfileBoardItemViewHolder
import com.garnedex.whatscap2.activity.adapter.view_holder.ProfileBoardUserUploadItemViewHolder
import com.garnedex.whatscap2.model.Board

import org.jetbrains.anko.runOnUiThread

class ProfileBoardAdapter(_context: Context, _listener: ProfileBoardItemViewHolder.BoardItemListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ProfileBoardItemObject(val board: Board) {
        var isSelected : Boolean = false
    }

    companion object {
        private const val TYPE_USER_BOARDS : Int = 1024
        private const val TYPE_USER_UPLOAD : Int = 512
    }

    /**
     * The string only occupies index 0; board rows start at index 1.
     */
    private val dataList: ArrayList<Any> = arrayListOf("%USER_UPLOAD_PLACEHOLDER%")
    private val appContext = _context
    private val listener = _listener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_USER_UPLOAD) {
            ProfileBoardUserUploadItemViewHolder(parent, R.layout.view_holder_profile_top_upload, appContext, listener)
        } else {
            ProfileBoardItemViewHolder(parent, R.layout.view_holder_profile_board_list, appContext, listener)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_USER_UPLOAD
        } else {
            TYPE_USER_BOARDS
        }
    }

    fun feed(data: List<Board>) {
        data.forEach {
            dataList.add(ProfileBoardItemObject(it))
        }
        // The whole list is refreshed rather than just the appended range.
        notifyDataSetChanged()
    }

    fun toggleActionSelected(position: Int): Boolean {
        // Callers must pass a board position, not 0; toggling position 2 twice returns true and
        // then false.
        val selected = !(dataList[position] as ProfileBoardItemObject).isSelected
        (dataList[position] as ProfileBoardItemObject).isSelected = selected
        notifyItemChanged(position)
        return selected
    }

    fun reset() {
        // The placeholder is saved and put back so the upload row survives and the list shrinks to
        // one row.
        val placeHolder = dataList[0]
        dataList.clear()
        dataList.add(placeHolder)
        appContext.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    fun clearAllSelectedItems() {
        // Skip index 0, which holds the upload placeholder
        var counter = 0
        dataList.forEach {
            if (counter++ != 0) {
                (it as ProfileBoardItemObject).isSelected = false
            }
        }
        appContext.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    fun getItemAt(position: Int) : ProfileBoardItemObject? {
        // Position 0 yields null because it holds the placeholder, not a board.
        return if (position != 0) {
           dataList[position] as ProfileBoardItemObject
        } else {
            null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Position 0 calls the upload holder's invoke operator with no arguments, since that row
        // has no board data.
        if (position != 0) {
            (holder as ProfileBoardItemViewHolder).feed(dataList[position] as ProfileBoardItemObject, position)
        } else {
            (holder as ProfileBoardUserUploadItemViewHolder)()
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

}
