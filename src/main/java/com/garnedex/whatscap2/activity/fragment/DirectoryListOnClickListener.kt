/*
 * Click contract: a subdirectory reports the parent name, the full list and its position, while a
 * tag reports only itself and its position.
 */
package com.garnedex.whatscap2.activity.fragment

import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.DirectoryTag
import com.garnedex.whatscap2.model.SubDirectory

interface DirectoryListOnClickListener {
    fun onDirClick(dirName: String, items: List<Directory>, subDirectory: SubDirectory, position: Int)
    fun onTagClick(tag: DirectoryTag, position: Int)
}
