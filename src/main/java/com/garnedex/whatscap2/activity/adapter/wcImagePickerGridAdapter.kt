/*
 * Fills an image picker grid from a list of wcImageFile, handing each cell's display to
 * wcImagePickerGridItemViewHolder. Every holder gets the same context, resize value and click
 * listener passed to this adapter, and invalidate swaps in new data.
 */
package com.garnedex.whatscap2.activity.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.garnedex.whatscap2.activity.adapter.view_holder.wcImagePickerGridItemViewHolder
import com.garnedex.whatscap2.model.wcImageFile

class wcImagePickerGridAdapter(private val _context: Context,
                               private val _shouldResizedTo: Int,
                               private val _callback: wcImagePickerGridItemViewHolder.PickerGridItemOnClickListener)
    : RecyclerView.Adapter<wcImagePickerGridItemViewHolder>()
{
    private var dataList: ArrayList<wcImageFile> = ArrayList()

    override fun getItemCount() = dataList.size

    fun invalidate(data: ArrayList<wcImageFile>)
    {
        // Keeps the given list itself rather than a copy, so later changes the caller makes to it
        // show up on the next redraw.
        this.dataList = data
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: wcImagePickerGridItemViewHolder, position: Int)
    {
        // The position indexes dataList directly and is passed on along with the item.
        holder.feed(dataList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): wcImagePickerGridItemViewHolder
    {
        return wcImagePickerGridItemViewHolder(parent, 2131427453,
                                                        _context, _shouldResizedTo, _callback)
    }
}
