/*
 * Shows a fixed list of Directory entries, rendering SubDirectory entries with one view holder and
 * every other entry with a second one. The list and the optional listener come in through the
 * constructor and are not changed afterwards, so the adapter has no feed or update methods. Each
 * bound row also receives its position and whether it is the last row, which the view holders take
 * through their feed methods.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.view_holder.DirectoryItemListener
import com.garnedex.whatscap2.activity.adapter.view_holder.DirectoryListDirectroyViewHolder
import com.garnedex.whatscap2.activity.adapter.view_holder.DirectoryListTagViewHolder
import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.SubDirectory

class DirectoryListAdapter(
        private val appContext: Context,
        listener: DirectoryItemListener?,
        dataList: List<Directory>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * In expression position Directory and Tag name these Int view types, while
         * List<Directory> in type position still means the model class.
         */
        private const val Directory = 1
        private const val Tag = 2
    }

    private val _listener : DirectoryItemListener? = listener
    private val _dataList : List<Directory> = dataList


    override fun getItemViewType(position: Int) : Int {
        // The view type follows the runtime class of the entry, so a SubDirectory gets 1 and
        // anything else gets 2.
        return when (_dataList[position]) {
            is SubDirectory -> Directory
            else -> Tag
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.d("test", viewType.toString())
        return when (viewType) {
            Directory -> DirectoryListDirectroyViewHolder(appContext, parent, R.layout.view_holder_directory, _listener)
            else -> DirectoryListTagViewHolder(appContext, parent, R.layout.view_holder_directory, _listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // For a list of 5 entries only position 4 gets isLast = true.
        val isLast = position == _dataList.size - 1
        when (holder) {
            is DirectoryListDirectroyViewHolder -> holder.feed(_dataList[position], position, isLast)
            is DirectoryListTagViewHolder -> holder.feed(_dataList[position], position, isLast)
        }
    }

    override fun getItemCount() : Int {
        return _dataList.size
    }


}
