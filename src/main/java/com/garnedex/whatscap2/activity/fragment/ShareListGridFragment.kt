/*
 * Shows a list of shares in a three-column grid and lets the user multi-select them to remove them
 * as bookmarks from the parent board. The host must be a BoardDetailsActivity, since the fragment
 * casts to it to load more pages, open a single item, hide or show its toolbar and update the
 * board's share count. Scrolling to the last item asks the host for the next page, and joinData
 * feeds it back. Taps, long presses, toggleItemSelected and the action-mode callback all share
 * actionModeItemList and actionMode: a non-empty selection keeps the action mode open, and ending
 * the mode clears the selection.
 */
package com.garnedex.whatscap2.activity.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.BoardDetailsActivity
import com.garnedex.whatscap2.activity.adapter.ShareListGridAdapter
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.RemoveBookmarkResponse
import com.garnedex.whatscap2.common.RecyclerTouchListener
import com.garnedex.whatscap2.model.Share

import org.jetbrains.anko.runOnUiThread

class ShareListGridFragment : Fragment() {


    lateinit var recyclerView: RecyclerView

    private var dataList = listOf<Share>()

    lateinit var adapter: ShareListGridAdapter

    /**
     * Acts as a one-shot latch: the scroll listener clears it before asking for the next page, and
     * only joinData sets it again, so only one page request is open at a time.
     */
    var shouldInvokeLoadMore = true

    var parentBoardId: String = ""
        private set

    var isUserUpload = false
        private set

    /**
     * Non-null only while the selection action mode is active; click handling uses it to choose
     * between selecting an item and opening it.
     */
    var actionMode: ActionMode? = null

    /**
     * The selected items, in the order they were picked; an item counts as selected when its
     * shareId matches one in this list.
     */
    val actionModeItemList = arrayListOf<ShareListGridAdapter.ShareObject>()

    lateinit var actionModeCallback: ActionMode.Callback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_share_grid, container, false)

        recyclerView = rootView.findViewById(R.id.fragment_grid_recyclerView) as RecyclerView

        // The fragment reads the arguments "data", "isUserUpload" and "parentBoard"; without them
        // it shows an empty grid, is treated as not a user upload, and has an empty parent board
        // id.
        if (arguments != null) {
            dataList = arguments!!.getSerializable("data") as List<Share>
            isUserUpload = arguments!!.getBoolean("isUserUpload", false)
            parentBoardId = arguments!!.getString("parentBoard", "")
        }

        actionModeCallback = object : ActionMode.Callback {

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // When the grid holds the user's own uploads this returns false, which makes
                // Android cancel the action mode, so no selection toolbar appears.
                if (!isUserUpload) {
                    mode?.menuInflater?.inflate(R.menu.menu_item_selected_toolbar_action, menu)
                    (activity as BoardDetailsActivity).dismissToolbar()
                    return true
                }
                return false
            }

            // Returning false tells Android the menu was not changed after it was created.
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                when (item?.itemId) {
                    R.id.action_remove -> {
                        AlertDialog.Builder(activity)
                                .setMessage(resources.getString(R.string.this_action_is_used_the_selected_items))
                                .setPositiveButton(resources.getString(R.string.sure), { dialogInterface: DialogInterface?, i: Int ->

                                    val ids = getShouldDeletedShares()
                                    // The copy is needed because mode.finish() below runs
                                    // onDestroyActionMode, which clears actionModeItemList before
                                    // onSuccess uses the removed items.
                                    val deletedList = ArrayList(actionModeItemList)
                                    MeApi.removeMultipleBookmarks(parentBoardId, ids, object : RemoveBookmarkResponse {
                                        override fun onError(error: ApiError) {
                                            super.onError(error)
                                        }

                                        override fun onSuccess() {

                                            // The new count is worked out before the adapter drops
                                            // the items. For example, 12 shown items with 3
                                            // removed gives 9.
                                            context?.runOnUiThread {
                                                if (activity is BoardDetailsActivity) {
                                                    (activity as BoardDetailsActivity)
                                                            .overrideBoardShareCount(adapter.itemCount - deletedList.size)
                                                }
                                                adapter.removeSelectedItems(deletedList)
                                            }
                                        }
                                    })
                                    // The mode ends as soon as the request is sent, without
                                    // waiting for its result.
                                    mode?.finish()
                                })
                                .setNegativeButton(resources.getString(R.string.cancel), null)
                                .show()
                        return true
                    }
                }
                return false
            }

            // Clears the adapter's highlight and the selection together, so the list and the
            // adapter stay in step. The host toolbar comes back after a 300 ms delay.
            override fun onDestroyActionMode(mode: ActionMode?) {
                if (actionModeItemList.isNotEmpty()) {
                    adapter.clearAllSelectedItems()
                    actionModeItemList.clear()
                }
                actionMode = null


                Handler().postDelayed({
                    context?.runOnUiThread {
                        (activity as BoardDetailsActivity).displayToolbar()
                    }
                }, 300)
            }
        }

        prepareRecyclerView()
        return rootView
    }

    /**
     * Starts the action mode even with nothing selected. The title shows the current count, which
     * may be 0.
     */
    fun forceStartActionMode() {
        actionMode = activity?.startActionMode(actionModeCallback)
        actionMode?.title = resources.getString(R.string.selected) + " " + actionModeItemList.size + " " + resources.getString(R.string.item);
    }

    /**
     * Builds a JSON-style array of the quoted selected share ids for the bookmark removal request.
     * For example, ids 5 and 9 give ["5","9"]. The trailing comma from the last entry is deleted
     * before the closing bracket. An empty selection returns an empty string.
     */
    fun getShouldDeletedShares(): String {

        var result = ""
        if (actionModeItemList.isNotEmpty()) {
            val sBuffer = StringBuilder()
            sBuffer.append("[")
            for (shareObject in actionModeItemList) {
                val shareId = shareObject.share.shareId
                sBuffer.append("\"")
                sBuffer.append(shareId)
                sBuffer.append("\",")
            }
            sBuffer.deleteCharAt(sBuffer.length - 1)
            sBuffer.append("]")
            result = sBuffer.toString()
        }
        return result
    }


    fun prepareRecyclerView() {
        // The same column count goes to both the layout manager and the adapter.
        val layoutManager = GridLayoutManager(context, COLUMN_PER_ROW)
        adapter = ShareListGridAdapter(context!!, COLUMN_PER_ROW)
        adapter.feed(dataList)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView!!.layoutManager
                val totalItemCount = layoutManager!!.itemCount


                val lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                // This fires only when the last item is visible. For example, with 30 items it
                // fires once the last visible position reaches 29.
                if (lastVisibleItemPosition + 1 == totalItemCount) {
                    if (shouldInvokeLoadMore) {
                        shouldInvokeLoadMore = false
                        invokeParseMore()
                    }
                }
            }
        })

        val listener = object : RecyclerTouchListener.RecyclerClickListener {
            override fun onClick(view: View, position: Int) {

                // While the action mode is open, a tap adds or removes the item from the
                // selection. Otherwise the tap opens the item in the host's list view at that
                // position.
                if (actionMode != null) {
                    val element = adapter.getItemAt(position)!!

                    if (!isListItemSelected(element.share.shareId)) {
                        actionModeItemList.add(adapter.getItemAt(position)!!)
                    } else {
                        actionModeItemList.remove(element)
                    }
                    toggleItemSelected(position)


                } else {
                    (activity as BoardDetailsActivity).asListView(position)
                }

            }

            // A long press starts selection outside user uploads. toggleItemSelected then opens
            // the action mode once the first item is selected.
            override fun onLongClick(view: View, position: Int) {
                if (!isUserUpload) {
                    val element = adapter.getItemAt(position)!!
                    if (!isListItemSelected(element.share.shareId)) {
                        actionModeItemList.add(adapter.getItemAt(position)!!)
                    } else {
                        actionModeItemList.remove(element)
                    }
                    toggleItemSelected(position)
                }

            }
        }

        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context!!, recyclerView, listener))
    }


    /**
     * Expects the caller to have updated actionModeItemList first. The adapter toggles its
     * highlight for the position, and the selection size then decides whether the action mode is
     * opened and its title updated, or whether the mode is finished.
     */
    fun toggleItemSelected(position: Int) {
        var isItemsEmpty: Boolean

        adapter.toggleActionSelected(position)

        isItemsEmpty = actionModeItemList.isEmpty()


        if (!isItemsEmpty) {
            if (actionMode == null) {
                actionMode = activity?.startActionMode(actionModeCallback)
            }
            actionMode?.title = resources.getString(R.string.selected) + " " + actionModeItemList.size + " " + resources.getString(R.string.item);
        } else {
            // Deselecting the last item ends the mode, which runs onDestroyActionMode.
            actionMode?.finish()
        }

    }

    /**
     * Scans the whole selection list and compares by shareId, not by object identity.
     */
    fun isListItemSelected(shareId: Int): Boolean {
        var isSelected = false
        actionModeItemList.forEach {
            if (it.share.shareId == shareId) {
                isSelected = true
            }
        }

        return isSelected
    }

    fun invokeParseMore() {
        (activity as BoardDetailsActivity).parseShareList()

    }


    /**
     * Adds the next page on the UI thread and then re-enables the scroll listener's load-more
     * request.
     */
    fun joinData(data: List<Share>) {
        activity?.runOnUiThread {
            adapter.feed(data)
            shouldInvokeLoadMore = true

        }
    }


    companion object {
        /**
         * Number of grid columns.
         */
        private val COLUMN_PER_ROW = 3
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
