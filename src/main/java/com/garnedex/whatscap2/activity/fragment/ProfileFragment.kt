/*
 * Shows the signed-in user's profile screen: a toolbar, an icon and nickname, and a two-column
 * grid of their boards loaded page by page from MeApi with pull-to-refresh and scroll-to-bottom
 * paging. A long press starts a multi-select action mode whose remove action confirms, then sends
 * the selected board ids as one bracketed string and reloads. The status bar colour follows both
 * the app bar's collapse offset and whether the fragment is the visible page, which
 * setUserVisibleHint reports. The state shared across these paths is currentBoardPage, isLoading
 * and isEnd for paging, and actionModeItemList with actionMode for selection; recreate resets all
 * of them before reloading.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.BoardDetailsActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.activity.adapter.ProfileBoardAdapter
import com.garnedex.whatscap2.activity.adapter.view_holder.ProfileBoardItemViewHolder
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.BoardListResponse
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.RemoveBoardResponse
import com.garnedex.whatscap2.common.RecyclerTouchListener
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.Board
import org.jetbrains.anko.runOnUiThread

class ProfileFragment: Fragment() {

    lateinit var adapter: ProfileBoardAdapter
    lateinit var swiper: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    lateinit var nestedScrollView: NestedScrollView
    /**
     * Boards chosen while the action mode is running; its size feeds the action mode title and its
     * ids feed the remove request.
     */
    val actionModeItemList = ArrayList<ProfileBoardAdapter.ProfileBoardItemObject>()
    var actionMode: ActionMode? = null
    /**
     * Page size sent as "count" with every board request.
     */
    private val ITEMS_PER_REQUEST = 10
    /**
     * Set through toggleShouldRefreshBoards and consumed by onFragmentVisible, which reloads the
     * list the next time the fragment becomes visible.
     */
    private var shouldRefresh: Boolean = false

    private var appBarLayout: AppBarLayout? = null
    private var iconView: ImageView? = null
    var isFragmentOnFocus: Boolean = false
        private set
    /**
     * Becomes true once onCreateView has set appWindow, so setUserVisibleHint can skip window work
     * when it is called before the view exists.
     */
    private var isInitialized: Boolean = false
    lateinit var appWindow: Window

    /**
     * Set before a page request starts and cleared in both callbacks, so repeated scroll events at
     * the bottom start only one request at a time.
     */
    var isLoading: Boolean = false
    /**
     * Set when the API answers NO_MORE_ITEM; parseData sends nothing while it is true, until
     * recreate clears it.
     */
    var isEnd: Boolean = false
    /**
     * Number of pages received so far; the next request asks for this value plus one.
     */
    var currentBoardPage: Int = 0

    lateinit var actionModeCallback: ActionMode.Callback

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // appWindow must be set before onPrepareLayout and the status bar methods run, since they
        // all write to it.
        appWindow = activity!!.window
        isInitialized = true
        val toolBar = view!!.findViewById<Toolbar>(R.id.toolBar)
        (activity as AppCompatActivity).setSupportActionBar(toolBar)
        iconView = view.findViewById<ImageView>(R.id.usericon)

        appBarLayout = view.findViewById<AppBarLayout>(R.id.app_bar_layout)
        iconView?.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_whatscap2_light))
        if (App.isLoggingIn()) {
            view.findViewById<TextView>(R.id.usernameView).text = App.currentUser?.nickname
        }

        appBarLayout?.addOnOffsetChangedListener(object: AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                if (isFragmentOnFocus) {
                    // The result is zero only when the bar is fully collapsed; with
                    // totalScrollRange 300, an offset of -300 gives 0 (bright bar) and -100 gives
                    // -200 (dark bar).
                    val currentTone = Math.abs(verticalOffset) - appBarLayout!!.totalScrollRange
                    when {
                        currentTone == 0 -> issueBrightStatusBar()
                        // The dark colour is not applied while an action mode is open.
                        actionMode == null -> issueDarkStatusBar()
                    }
                }
            }
        })

        recyclerView = view.findViewById<RecyclerView>(R.id.boardListView)
        nestedScrollView = view.findViewById<NestedScrollView>(R.id.profile_nested_scrollview)
        swiper = view.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        // A pull-to-refresh drops every loaded page and selection and starts again from page one.
        swiper.setOnRefreshListener({
            recreate()
        })

        onPrepareLayout()
        initRecyclerView()

        return view
    }

    fun onPrepareLayout() {
        when {
            // On Lollipop and later a window draws its own status bar colour only with this flag
            // set and translucency cleared, which issueDarkStatusBar and issueBrightStatusBar
            // depend on.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                appWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                appWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        // A new callback is built on every call, including each call from setUserVisibleHint;
        // toggleItemSelected uses whichever one is current.
        actionModeCallback = object: ActionMode.Callback {

            override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
                actionMode?.menuInflater?.inflate(R.menu.action_mode, menu)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return when(item?.itemId) {
                    R.id.action_remove -> {
                        android.app.AlertDialog.Builder(activity)
                                .setMessage(resources.getString(R.string.confirm_delete_board_message))
                                .setPositiveButton(resources.getString(R.string.agree_text), object: DialogInterface.OnClickListener {
                                    override fun onClick(p0: DialogInterface?, p1: Int) {
                                        // The ids are read before mode.finish below, because
                                        // finishing the mode runs onDestroyActionMode, which
                                        // empties actionModeItemList.
                                        val boardIds = getShouldDeletedBoards()
                                        Utils.log(boardIds)

                                        MeApi.removeMultipleBoards(boardIds, object: RemoveBoardResponse {
                                            override fun onSuccess() {
                                                // The list reloads only after the server confirms
                                                // the removal.
                                                recreate()
                                            }
                                        })
                                        mode?.finish()
                                    }
                                })
                                .setNegativeButton(resources.getString(R.string.disagree_text), null)
                                .show()
                        true
                    }
                    else -> false
                }
            }

            override fun onDestroyActionMode(mode: ActionMode?) {
                // Clears both the adapter's highlighted items and the selection list, so a mode
                // closed by the user or by the remove action leaves nothing selected.
                if (actionModeItemList.isNotEmpty()) {
                    adapter.clearAllSelectedItems()
                    actionModeItemList.clear()
                }
                actionMode = null
            }
        }
    }

    /**
     * Builds a JSON-style string array of the selected board ids: ids a and b give ["a","b"]. The
     * trailing comma after the last id is removed before the closing bracket. With nothing
     * selected it returns an empty string instead of "[]".
     */
    fun getShouldDeletedBoards(): String {
        if (actionModeItemList.isNotEmpty()) {
            val stringBuilder = StringBuilder()
            stringBuilder.append("[")
            actionModeItemList.forEach {
                val boardId = it.board.boardId
                stringBuilder.append("\"").append(boardId).append("\",")
            }
            stringBuilder.deleteCharAt(stringBuilder.length - 1)
            return stringBuilder.append("]").toString()
        } else {
            return ""
        }
    }

    /**
     * With userUpload true no board is read, so board may be null; the details screen then gets
     * only the "%USERUPLOAD%" marker as its id. Otherwise board must be non-null and its name, id
     * and share count are passed.
     */
    fun accessBoardDetails(board: Board?, userUpload: Boolean) {
        val intent = Intent(context, BoardDetailsActivity::class.java)
        when(userUpload) {
            false -> {
                intent.putExtra("name", board!!.name)
                intent.putExtra("id", board!!.boardId)
                intent.putExtra("noOfShare", board.noOfShare)
            }
            true -> intent.putExtra("id", "%USERUPLOAD%")
        }
        activity?.startActivity(intent)
    }

    fun initRecyclerView() {
        val boardItemListener = object: ProfileBoardItemViewHolder.BoardItemListener {
            override fun onBoardClick(board: Board, currentSelectedPosition: Int) {
            }

            override fun onUserUploadClick() {
                accessBoardDetails(null, true)
            }
        }
        // The instance is retained across configuration changes, so the adapter and the boards it
        // already holds are kept when the view is rebuilt.
        if (!::adapter.isInitialized) {
            adapter = ProfileBoardAdapter(context!!, boardItemListener)
        }
        val layoutManager = GridLayoutManager(context, 2)
        recyclerView!!.layoutManager = layoutManager
        recyclerView.adapter = adapter
        // Scrolling is left to the surrounding NestedScrollView, which is why paging is driven by
        // that view's scroll listener and not by the RecyclerView's.
        recyclerView.isNestedScrollingEnabled = false

        val listener = object: RecyclerTouchListener.RecyclerClickListener {
            override fun onLongClick(view: View, position: Int) {
                // Position 0 is excluded from selection and from opening board details.
                if (position != 0) {
                    val item = adapter.getItemAt(position)!!
                    // The check matches by board id, so a second long press on an already selected
                    // board removes it again.
                    if (!isListItemSelected(item.board.boardId)) {
                        actionModeItemList.add(adapter.getItemAt(position)!!)
                    } else {
                        actionModeItemList.remove(item)
                    }
                    toggleItemSelected(position)
                }
            }

            override fun onClick(view: View, position: Int) {
                if (position != 0) {
                    val item = adapter.getItemAt(position)!!
                    // While the action mode is open a tap toggles selection; otherwise it opens
                    // that board's details.
                    if (actionMode != null) {
                        if (isListItemSelected(item.board.boardId)) {
                            actionModeItemList.remove(item)
                        } else {
                            actionModeItemList.add(item)
                        }
                        toggleItemSelected(position)
                    } else {
                        accessBoardDetails(item.board, false)
                    }
                }
            }
        }
        recyclerView.addOnItemTouchListener(RecyclerTouchListener(context!!, recyclerView, listener))
        // Load the next page once scrolled to the bottom with the last grid item visible
        nestedScrollView.setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int,
                                        oldScrollX: Int, oldScrollY: Int) {
                val view = v!!.getChildAt(0) as View
                when {
                    // The scroll position equals the content height minus the viewport height only
                    // when the view is at its very bottom.
                    scrollY == (view.measuredHeight - v.measuredHeight) && v.getChildAt(0) is RecyclerView -> {
                        val layoutManager = recyclerView.layoutManager!!
                        val total = layoutManager.itemCount
                        when {
                            (layoutManager as GridLayoutManager).findLastVisibleItemPosition() + 1 == total && !isLoading -> {
                                isLoading = true
                                parseData()
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Flips the adapter's highlight at that position, then syncs the action mode with
     * actionModeItemList: a non-empty list collapses the app bar, starts the mode if it is not
     * running and shows the count in its title. An empty list finishes the mode.
     */
    fun toggleItemSelected(position: Int) {
        adapter.toggleActionSelected(position)
        if (actionModeItemList.isNotEmpty()) {
            view!!.findViewById<AppBarLayout>(R.id.app_bar_layout).setExpanded(false)
            if (actionMode == null) {
                actionMode = activity?.startActionMode(actionModeCallback)
            }
            actionMode?.setTitle(resources.getString(R.string.sel) + " "
                    + actionModeItemList.size.toString() + " "
                    + resources.getString(R.string.n_of_item_selected))
        } else {
            actionMode?.finish()
        }
    }

    /**
     * The lambda always returns true, so every item is visited and the result is true if any id
     * matches.
     */
    fun isListItemSelected(boardId: String): Boolean {
        var result: Boolean = false
        actionModeItemList.all {
            if (it.board.boardId.equals(boardId)) {
                result = true
            }
            return@all true
        }
        return result
    }

    fun issueDarkStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appWindow.statusBarColor = ContextCompat.getColor(context!!, R.color.bbbbbb)
        }
    }

    fun issueBrightStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appWindow.statusBarColor = Color.parseColor("#FFFFFF")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Keeping the instance means onCreate, and so the first page request, runs once, while
        // onCreateView runs again for each new view.
        retainInstance = true

        parseData()
    }

    /**
     * Clears paging, selection and the adapter before requesting page one again, then hides
     * MainActivity's snack bar container.
     */
    fun recreate() {
        currentBoardPage = 0
        actionModeItemList.clear()
        adapter.reset()
        shouldRefresh = false
        isEnd = false
        parseData()
        (activity as MainActivity).getSnackBarContainer().visibility = View.GONE
    }

    fun parseData() {
        // The page number is one-based: with currentBoardPage 0 this asks for page 1 with 10
        // items.
        val params = linkedMapOf<String, Any?>("page" to (currentBoardPage + 1), "count" to ITEMS_PER_REQUEST)
        if (!isEnd) {
            MeApi.boards(params, object: BoardListResponse {
                override fun onSuccess(items: List<Board>, waitingBoards: List<Board>?) {
                    // The page counter is advanced on the callback thread; only the spinner and
                    // the adapter update are posted to the UI thread.
                    currentBoardPage++
                    isLoading = false
                    activity?.runOnUiThread (object: Runnable {
                        override fun run() {
                            if (swiper.isRefreshing) {
                                swiper.isRefreshing = false
                            }
                            adapter.feed(items!!)
                        }
                    })
                }
                override fun onError(error: ApiError) {
                    super.onError(error)
                    isLoading = false
                    activity?.runOnUiThread {
                        swiper.isRefreshing = false
                    }
                    // Any error clears isLoading and the spinner, but only NO_MORE_ITEM stops
                    // further requests.
                    if (error.code == ApiErrorCode.NO_MORE_ITEM) {
                        isEnd = true
                    }
                }
            })
        }
    }

    fun toggleShouldRefreshBoards(shouldRefresh: Boolean) {
        this.shouldRefresh = shouldRefresh
    }

    /**
     * Called by setUserVisibleHint when the fragment becomes visible; it reloads only if
     * toggleShouldRefreshBoards(true) was called before.
     */
    fun onFragmentVisible() {
        if (shouldRefresh) {
            recreate()
        }

        iconView?.invalidate()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.profile_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.action_logout -> {
                // After confirmation, App.handleLogout runs before the host activity is recreated,
                // so the rebuilt screens see the logged-out state.
                AlertDialog.Builder(activity!!)
                        .setMessage(resources.getString(R.string.logout_question))
                        .setPositiveButton(resources.getString(R.string.logout), object : DialogInterface.OnClickListener {
                            override fun onClick(p0: DialogInterface?, p1: Int) {
                                context?.runOnUiThread {
                                    App.handleLogout()
                                    activity?.recreate()
                                }
                            }
                        })
                        .setNegativeButton(resources.getString(R.string.disagree_text), null)
                        .show()
            }
        }
        // Returns the superclass result for every item, including logout.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Records whether the fragment is showing, which the app bar listener checks before
     * recolouring. Once the view exists it also rebuilds the window setup, then sets the dark
     * colour and refreshes if flagged when the fragment is shown, or restores the bright colour
     * when it is hidden.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        isFragmentOnFocus = isVisibleToUser

        if (isInitialized) {
            onPrepareLayout()

            if (isVisibleToUser) {
                issueDarkStatusBar()
                onFragmentVisible()
            } else {
                issueBrightStatusBar()
            }
        }
    }
}
