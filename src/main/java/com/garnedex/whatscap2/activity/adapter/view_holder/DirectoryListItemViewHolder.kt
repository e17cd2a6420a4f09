/*
 * Base RecyclerView row for directory lists. feed sets the title, a rounded thumbnail, the arrow
 * and the bottom divider, and a click that passes the position and item to the optional
 * DirectoryItemListener.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.SubDirectory
import com.garnedex.whatscap2.ui.RoundedCornerTransform
import com.squareup.picasso.Picasso

abstract class DirectoryListItemViewHolder(private val appContext : Context,
                                           parent : ViewGroup,
                                           layoutId : Int,
                                           val _listener : DirectoryItemListener?) : RecyclerView.ViewHolder(parent.inflate(layoutId)) {
    private val title: TextView = itemView.findViewById(R.id.directoryTitle)
    private val arrow: ImageView = itemView.findViewById(R.id.directoryArrow)
    private val bottomDivider : View = itemView.findViewById(R.id.bottom_divider)
    private val thumbnailView : ImageView = itemView.findViewById(R.id.thumbnailView)

    fun feed(item: Directory, index: Int, isShowBottomDivider: Boolean) {
        // Only SubDirectory items show the arrow. INVISIBLE keeps its space, so titles line up
        // across rows.
        if (item is SubDirectory) { arrow.visibility = View.VISIBLE }
        else { arrow.visibility = View.INVISIBLE }
        if (isShowBottomDivider) bottomDivider.visibility = View.VISIBLE
        title.text = item.name
        // The resize is 96x96 raw pixels, not dp, applied before rounding and cropping. A null
        // thumbnail passes a null URL to Picasso.
        Picasso.get().load(item.thumbnail?.normalUrl).resize(96,96).transform(RoundedCornerTransform(6.0f)).centerCrop().into(thumbnailView)
        // With a null listener, taps do nothing. The index is the value given at bind time.
        itemView.setOnClickListener { _listener?.onItemClick(index, item) }
    }
}
