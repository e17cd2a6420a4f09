/*
 * Receives the position and Directory item of a tapped directory row.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import com.garnedex.whatscap2.model.Directory

public interface DirectoryItemListener {
    fun onItemClick(index : Int, item : Directory)
}
