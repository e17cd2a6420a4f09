/*
 * Shows a vertical list of directory entries and sends item clicks to a listener, split by entry
 * type. onCreateView reads the list and the directory name from the arguments, and
 * onActivityCreated then builds the adapter over itemList. setListener must be called before any
 * click, because callback is lateinit. The list is saved under "data" and read back in
 * onViewStateRestored.
 */
package com.garnedex.whatscap2.activity.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.DirectoryListAdapter
import com.garnedex.whatscap2.activity.adapter.view_holder.DirectoryItemListener
import com.garnedex.whatscap2.model.Directory
import com.garnedex.whatscap2.model.DirectoryTag
import com.garnedex.whatscap2.model.SubDirectory
import com.evernote.android.state.StateSaver

import kotlinx.android.synthetic.main.fragment_directory_list.*

class DirectoryListFragment : Fragment() {
    var itemList: ArrayList<Directory> = ArrayList<Directory>()
        private set

    lateinit var dirName: String

    lateinit var callback: DirectoryListOnClickListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If arguments is null, itemList stays empty and dirName is never set, so a later
        // subdirectory click would throw.
        arguments?.let {
            var _list = it.getSerializable("data") as List<Directory>

            // The entries are copied into a new ArrayList, so this fragment holds its own list
            // object, separate from the one in the arguments.
            itemList = ArrayList<Directory>(_list)

            Log.d("test", itemList.toString())

            dirName = it.getString("name")
        }

        return inflater.inflate(R.layout.fragment_directory_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        StateSaver.restoreInstanceState(this, savedInstanceState)

        // The non-null assertion on context inside initRecyclerView depends on this check.
        if( context != null ) {
            initRecyclerView()
        }
    }

    fun initRecyclerView() {
        recyclerView.run {
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            val defaultAdapter = DirectoryListAdapter(this@DirectoryListFragment.context!!, object : DirectoryItemListener {
                override fun onItemClick(position: Int, item: Directory) {
                    // A SubDirectory goes to onDirClick together with the directory name and the
                    // whole list. Any other entry is cast to DirectoryTag, and that cast throws
                    // for any other Directory subtype.
                    if( item is SubDirectory) {
                        callback.onDirClick(dirName, itemList, item, position)
                    } else {
                        callback.onTagClick(item as DirectoryTag, position)
                    }
                }

            }, itemList)

            layoutManager = linearLayoutManager

            // This removes all scroll listeners, so calling this method again does not pile them
            // up.
            clearOnScrollListeners()

            adapter = defaultAdapter
            defaultAdapter.notifyDataSetChanged()
        }
    }

    fun setListener(_listener: DirectoryListOnClickListener) {
        callback = _listener
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The list is stored under the same "data" key as the argument, but as a parcelable list.
        outState.putParcelableArrayList("data", itemList)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        if( savedInstanceState != null ) {
            // This replaces the itemList reference with the saved list. It does not refill the
            // existing list object.
            itemList = savedInstanceState.getParcelableArrayList("data")
        }

        super.onViewStateRestored(savedInstanceState)
    }
}
