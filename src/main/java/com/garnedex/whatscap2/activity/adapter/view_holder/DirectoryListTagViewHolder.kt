/*
 * Concrete tag row holder that inherits all of its binding from DirectoryListItemViewHolder and
 * inflates viewholder_directory_list.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.view.ViewGroup

import com.garnedex.whatscap2.R

class DirectoryListTagViewHolder (context: Context, parent: ViewGroup, layoutId: Int, listener: DirectoryItemListener?) :
        DirectoryListItemViewHolder(context, parent, R.layout.viewholder_directory_list, listener) {

}
