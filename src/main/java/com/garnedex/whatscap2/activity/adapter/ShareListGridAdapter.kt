/*
 * Holds Share items wrapped with a selection flag for a grid whose view holders are told the
 * column count. Items are appended by feed, selected by position through toggleActionSelected, and
 * taken out by removeSelectedItems. Bulk changes refresh the whole list with notifyDataSetChanged.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.view_holder.ShareListGridItemViewHolder
import com.garnedex.whatscap2.model.Share

import org.jetbrains.anko.runOnUiThread

class ShareListGridAdapter(_context: Context, private val columnCount: Int) : RecyclerView.Adapter<ShareListGridItemViewHolder>() {

    private val appContext = _context
    private val dataList = arrayListOf<ShareObject>()

    /**
     * A plain class, so two wrappers of the same Share are still different objects for equality.
     */
    class ShareObject(val share: Share) {
        var isSelected: Boolean = false
    }

    fun feed(data: List<Share>) {
        data.forEach {
            dataList.add(ShareObject(it))
        }
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ShareListGridItemViewHolder, position: Int) {
        holder.feed(dataList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareListGridItemViewHolder {
        return ShareListGridItemViewHolder(
                parent = parent,
                layoutRes = R.layout.view_holder_share_grid_list,
                context = appContext,
                columnCount = columnCount
        )
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    /**
     * Callers pass the ShareObject instances got from getItemAt, not new wrappers.
     */
    fun removeSelectedItems(shouldRemoved : List<ShareListGridAdapter.ShareObject>) {
        shouldRemoved.forEach {
            // remove compares by reference, so an object not in the list is skipped without error.
            dataList.remove(it)
        }
        notifyDataSetChanged()
    }

    fun toggleActionSelected(position: Int): Boolean {
        val selected = !dataList[position].isSelected
        dataList[position].isSelected = selected
        notifyItemChanged(position)
        // Returns the new state, e.g. true after the first toggle of an unselected item.
        return selected
    }

    fun clearAllSelectedItems() {
        dataList.forEach {
            it.isSelected = false
        }
        appContext.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    fun getItemAt(position: Int): ShareListGridAdapter.ShareObject {
        return dataList[position]
    }

}
