/*
 * Lets the user file the Share passed in the launching intent into one of their boards. onCreate
 * reads the share, builds the views and listeners in initLayout, then fetches the first page of
 * boards. Each MeApi.boards response fills two areas: the boards already holding the share (the
 * first becomes the "recent" board, the rest the expandable bookmarked list) and the paged main
 * list, which excludes those boards. Tapping a main-list board adds the share and closes the
 * screen with a result code. Bookmark toggles in the upper area add or remove without leaving.
 * currentBoardPage, isLoading and isEnd carry the paging state between the scroll listener and the
 * request callbacks.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.BoardListAdapter
import com.garnedex.whatscap2.activity.adapter.BookmarkedBoardListAdapter
import com.garnedex.whatscap2.activity.adapter.view_holder.BoardListItemViewHolder
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.AddBoardResponse
import com.garnedex.whatscap2.api.general.BoardListResponse
import com.garnedex.whatscap2.api.general.CreateBoardResponse
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.RemoveBookmarkResponse
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.AnimationHelper
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick

class AddToBoardActivity : AppCompatActivity() {
    /**
     * Keeps the scroll listener from starting a second page request while one is pending; both
     * requestData callbacks clear it.
     */
    var isLoading = false
    /**
     * Set only when the server answers with NO_MORE_ITEM; after that, reaching the bottom no
     * longer requests pages.
     */
    var isEnd = false

    lateinit var bookmarkBoardsAnimationHelper: AnimationHelper

    private var isShowingMoreBookmarkedBoards = false

    /**
     * Filled by measureBookmarkedBoardlistHeight and used as the target height when the bookmarked
     * list expands.
     */
    private var measuredBookmarkedBoardlistHeight: Int = 0

    /**
     * Counts pages loaded so far; requestData asks for currentBoardPage + 1 and increments it on
     * success.
     */
    var currentBoardPage = 0
    private val ITEMS_PER_REQUEST = 10
    /**
     * Set when the share goes into a board just created from the dialog, so addToBoard reports
     * RESULT_CREATED_AND_ADDED instead of RESULT_ADDED.
     */
    var isCreatedNewBoard = false
    /**
     * True after the user confirmed removal from the recent board, so the next tap on its
     * indicator re-adds the share instead of asking to remove it.
     */
    var isRecentAddedBoardUnBookmarked = false
    lateinit var targetShare: Share
    /**
     * Assigned only in setShareInBoard; it must be set before the recent-board indicator handler
     * reads it.
     */
    lateinit var recentAddedBoard: Board
    lateinit var boardListAdapter: BoardListAdapter
    lateinit var otherBookmarkedListAdapter: BookmarkedBoardListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_to_board)

        // The launching intent must carry extras with a Serializable Share under "share";
        // otherwise the !! or the cast throws.
        val bundle = intent.extras!!
        targetShare = bundle.getSerializable("share") as Share

        // Layout comes first because the request callbacks feed the adapters that initLayout
        // creates.
        initLayout()
        requestData()
    }

    fun initLayout() {
        findViewById<RecyclerView>(R.id.userboardRecyclerView).layoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.otherAddedBoardRecyclerView).layoutManager = LinearLayoutManager(applicationContext)

        // set adapters
        boardListAdapter = BoardListAdapter(object : BoardListItemViewHolder.BoardListItemListener {
            override fun onClick(board: Board) {
                // A main-list tap adds the share and closes the activity (shouldQuit = true).
                addToBoard(board, true)
            }

            override fun onInvokeBookmark(board: Board, isBookmarked: Boolean) {

            }
        }, applicationContext)

        findViewById<RecyclerView>(R.id.userboardRecyclerView).adapter = boardListAdapter
        findViewById<RecyclerView>(R.id.userboardRecyclerView).isNestedScrollingEnabled = false

        otherBookmarkedListAdapter = BookmarkedBoardListAdapter(object : BoardListItemViewHolder.BoardListItemListener {
            // The flag is the board's current state: a bookmarked board goes through the removal
            // dialog, an unbookmarked one is re-added while the screen stays open.
            override fun onInvokeBookmark(board: Board, isBookmarked: Boolean) {
                if (isBookmarked) {
                    removeFromBoard(board)
                } else {
                    addToBoard(board, false)
                }
            }

            override fun onClick(board: Board) {
            }
        }, applicationContext)
        findViewById<RecyclerView>(R.id.otherAddedBoardRecyclerView).adapter = otherBookmarkedListAdapter

        findViewById<ImageView>(R.id.recent_board_bookmarked_indicator).onClick {
            if (isRecentAddedBoardUnBookmarked) {
                addToBoard(recentAddedBoard, false)
            } else {
                removeFromBoard(recentAddedBoard)
            }
        }

        findViewById<TextView>(R.id.expandBtn).onClick {
            toggleShowMoreBookmarkedBoards()
        }

        // set scroll change listener to the NestedScrollView
        findViewById<NestedScrollView>(R.id.nestedScrollView).setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // if we hit the scroll bottom
                val view = v!!.getChildAt(0)
                // The bottom is reached when scrollY equals content height minus viewport height,
                // e.g. a 2400px child in a 1600px view reaches it at scrollY 800.
                if (scrollY == view.measuredHeight - v.measuredHeight) {
                    // and it's not ended.
                    val recyclerView = findViewById<RecyclerView>(R.id.userboardRecyclerView)
                    val layoutManager = recyclerView.layoutManager!!
                    val itemCount = layoutManager.itemCount
                    // The position is zero-based, so +1 makes it comparable to itemCount: with 10
                    // items the last position is 9, giving 10.
                    val lastCompleteVisiblePos = (layoutManager as LinearLayoutManager).findLastVisibleItemPosition() + 1
                    // A new page loads only when the last item is on screen, no request is pending
                    // and the end has not been reported.
                    if (lastCompleteVisiblePos == itemCount && !isLoading && !isEnd) {
                        isLoading = true
                        requestData()
                    }
                }
            }
        })

        // click the new board container
        val newBoardContainer = findViewById<LinearLayout>(R.id.newBoardContainer)
        newBoardContainer.onClick {
            val dialogBuilder = android.app.AlertDialog.Builder(this@AddToBoardActivity)
            dialogBuilder.setTitle(resources.getString(R.string.add_board_dialog_title))

            val view = layoutInflater.inflate(R.layout.add_board_text_field, null)
            val editText = view.findViewById<View>(R.id.editText) as TextInputEditText
            val textInputLayout = view.findViewById<View>(R.id.text_input_layout) as TextInputLayout
            dialogBuilder.setView(view)

            // These listeners stay empty because the real positive handler is attached after
            // show(), so a blank name can show an error without the dialog closing.
            dialogBuilder.setPositiveButton(resources.getString(R.string.confirm), { dialog, which ->

            })

            dialogBuilder.setNegativeButton(resources.getString(R.string.cancel), { dialog, which ->

            })

            val alertDialog = dialogBuilder.create()
            alertDialog.show()

            // getButton returns the button only once the dialog has been shown, hence the order
            // after show().
            val positiveBtn = alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)
            positiveBtn.onClick {
                if (editText.text!!.isBlank()) {
                    textInputLayout.error = resources.getString(R.string.please_enter_a_name)
                    return@onClick
                }

                alertDialog.dismiss()
                // The new board gets the share at once and the activity then finishes through
                // addToBoard.
                MeApi.createBoard(editText.text.toString(), object : CreateBoardResponse {
                    override fun onSuccess(item: Board) {
                        isCreatedNewBoard = true
                        addToBoard(item, true)
                    }

                    override fun onError(error: ApiError) {
                        super.onError(error)
                    }
                })
            }
        }

        val thumbnailSize = dip(100)
        // Expects the share's mediaList to hold at least one Media; its image is center-cropped to
        // a 100dp square.
        Picasso.get().load((targetShare.mediaList[0] as Media).normalUrl).resize(thumbnailSize, thumbnailSize).centerCrop().into(findViewById<ImageView>(R.id.thumbnail))

        var shareCaption = if (targetShare.caption.isNotEmpty()) targetShare.caption else "(沒有描述)"
        findViewById<TextView>(R.id.shareTitle).text = shareCaption

        findViewById<ImageView>(R.id.cancelBtn).onClick {
            this@AddToBoardActivity.onBackPressed()
        }

        insertTag()

        bookmarkBoardsAnimationHelper = AnimationHelper(findViewById<LinearLayout>(R.id.otherAddedBoardContainer))
    }

    /**
     * Keeps the source boards whose boardId matches no bookmarked board, in source order; e.g.
     * bookmarked ids {2} and source ids {1,2,3} give {1,3}.
     */
    fun filterBookmarked(bookmarked: List<Board>, source: List<Board>): List<Board> {
        val filtered = mutableListOf<Board>()
        for (board in source) {
            val b = bookmarked.find {
                it.boardId == board.boardId
            }

            if (b == null) {
                filtered.add(board)
            }
        }

        return filtered
    }

    /**
     * Each tag gets its own inflated view appended to the FlowLayout, which wraps them across
     * lines.
     */
    fun insertTag() {
        for (tag in targetShare.tagList) {
            val view = layoutInflater.inflate(R.layout.tag_text_view, null)
            (view.findViewById<View>(R.id.tagName) as TextView).text = tag.name
            val layout = findViewById<FlowLayout>(R.id.tagContainer)
            layout.addView(view)
        }
    }

    fun setShareInBoard(shareInBoard: List<Board>) {
        // The first board is treated as the recent board; an empty list would make this index
        // throw.
        recentAddedBoard = shareInBoard[0]

        // The expand button and bookmarked list appear only with two or more boards; the container
        // is re-measured after feeding so the expand animation gets the new height.
        if (shareInBoard.size > 1) {
            runOnUiThread {
                findViewById<TextView>(R.id.expandBtn).visibility = View.VISIBLE
                otherBookmarkedListAdapter.feed(shareInBoard.drop(1))
                measureBookmarkedBoardlistHeight()
            }
        }

        val thumbnailSize = dip(42)
        findViewById<TextView>(R.id.recent_board_title).text = recentAddedBoard.name
        // A count of zero or less shows the "no shares" text instead of a number.
        val shareCount = if (recentAddedBoard.noOfShare > 0) "${recentAddedBoard.noOfShare} 個分享" else "沒有分享"
        findViewById<TextView>(R.id.recent_board_count).text = shareCount
        val lastShare = recentAddedBoard.lastShare
        if (lastShare != null && lastShare.mediaList.isNotEmpty()) {
            Picasso.get().load((lastShare.mediaList[0] as Media).normalUrl).resize(thumbnailSize, thumbnailSize).centerCrop().into(findViewById<CircleImageView>(R.id.recent_board_thumbnail))
        }
    }

    fun onAddedShareToBoard(board: Board) {
        runOnUiThread {
            // A board in the bookmarked list flips its own row; any other board is taken to be the
            // recent board, whose indicator is filled again.
            if (otherBookmarkedListAdapter.isExist(board)) {
                otherBookmarkedListAdapter.toggleBookmarked(board, true)
            } else {
                // mark the most recent board as bookmarked
                isRecentAddedBoardUnBookmarked = false
                findViewById<ImageView>(R.id.recent_board_bookmarked_indicator).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_bookmark_24px))
            }
        }
    }

    fun appendList(subList: List<Board>) {
        runOnUiThread {
            boardListAdapter.feed(subList)
        }
    }

    /**
     * On success the result code depends on isCreatedNewBoard and shouldQuit picks between
     * finishing and updating the bookmark UI; any error sets RESULT_CANCELED and closes the
     * activity.
     */
    fun addToBoard(targetBoard: Board, shouldQuit: Boolean) {
        MeApi.boardAddShare(targetBoard, targetShare, object : AddBoardResponse {
            override fun onSuccess(item: Board) {
                if (isCreatedNewBoard) {
                    setResult(MainActivity.RESULT_CREATED_AND_ADDED)
                } else {
                    setResult(MainActivity.RESULT_ADDED)
                }

                if (shouldQuit) {
                    finish()
                } else {
                    onAddedShareToBoard(targetBoard)
                }
            }

            override fun onError(error: ApiError) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
    }

    fun removeFromBoard(board: Board) {
        AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.modal_remove_from_board))
                .setPositiveButton(resources.getString(R.string.ok), { dialogInterface, i ->
                    runOnUiThread {
                        // The UI changes as soon as the user confirms, before the server call
                        // returns, and the list is re-measured because its content changed.
                        if (otherBookmarkedListAdapter.isExist(board)) {
                            otherBookmarkedListAdapter.toggleBookmarked(board, false)
                        } else {
                            this@AddToBoardActivity.isRecentAddedBoardUnBookmarked = true
                            findViewById<ImageView>(R.id.recent_board_bookmarked_indicator).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_bookmark_border_24px))
                        }

                        measureBookmarkedBoardlistHeight()
                    }

                    // The share id is sent as a string here, while requestData sends it
                    // unconverted.
                    MeApi.removeBookmark(board.boardId, targetShare.shareId.toString(), object : RemoveBookmarkResponse {
                        override fun onError(error: ApiError) {
                            super.onError(error)
                        }

                        override fun onSuccess() {
                            runOnUiThread {

                            }
                        }
                    })
                })
                .setNegativeButton(resources.getString(R.string.cancel), null)
                .show()
    }

    fun measureBookmarkedBoardlistHeight() {
        // Stores the container's measured height so a later expand animates to it.
        findViewById<LinearLayout>(R.id.otherAddedBoardContainer).measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        measuredBookmarkedBoardlistHeight = findViewById<LinearLayout>(R.id.otherAddedBoardContainer).measuredHeight
    }

    fun toggleShowMoreBookmarkedBoards() {
        // Both animations run for 300ms; the flag flips after the animation starts, so the next
        // tap reverses it.
        if (isShowingMoreBookmarkedBoards) {
            bookmarkBoardsAnimationHelper.collapse(300).start()

            findViewById<TextView>(R.id.expandBtn).text = resources.getString(R.string.bookmark_boards_expand)
        } else {
            bookmarkBoardsAnimationHelper.expand(300, measuredBookmarkedBoardlistHeight).start()
            findViewById<TextView>(R.id.expandBtn).text = resources.getString(R.string.bookmark_boards_collapse)
        }

        isShowingMoreBookmarkedBoards = !isShowingMoreBookmarkedBoards
    }

    /**
     * Asks for one page of ITEMS_PER_REQUEST boards for this share; e.g. after two loaded pages
     * the request is page 3, count 10.
     */
    fun requestData() {
        val params = LinkedHashMap<String, Any>().also {
            it.put("page", currentBoardPage + 1)
            it.put("count", ITEMS_PER_REQUEST)
            it.put("share_id", targetShare.shareId)
        }

        MeApi.boards(params, object : BoardListResponse {
            // shareInBoard may be null; when present it fills the recent and bookmarked section
            // and makes that container visible.
            override fun onSuccess(basicList: List<Board>, shareInBoard: List<Board>?) {
                if (shareInBoard != null) {
                    runOnUiThread {
                        setShareInBoard(shareInBoard)
                        findViewById<LinearLayout>(R.id.latestBookmarkContainer).visibility = View.VISIBLE
                    }
                }

                if (basicList != null) {
                    runOnUiThread {
                        if (findViewById<NestedScrollView>(R.id.nestedScrollView).visibility == View.INVISIBLE) {
                            findViewById<NestedScrollView>(R.id.nestedScrollView).visibility = View.VISIBLE
                        }

                        if (shareInBoard != null) {
                            // Boards that already hold the share are removed here so they appear
                            // only in the upper section.
                            appendList(filterBookmarked(shareInBoard, basicList))
                        } else {
                            appendList(basicList)
                        }

                        // A short page (e.g. 7 of 10) marks the adapter as ended; isEnd itself
                        // changes only on NO_MORE_ITEM.
                        if (basicList.size < ITEMS_PER_REQUEST) {
                            boardListAdapter.setIsListEnded()
                        }
                    }
                }

                // The paging counters are updated on the callback's thread, outside runOnUiThread.
                currentBoardPage++
                isLoading = false
            }

            override fun onError(error: ApiError) {
                super.onError(error)
                isLoading = false
                // Only NO_MORE_ITEM stops paging; other errors just clear isLoading, so the next
                // scroll to the bottom retries.
                if (error.code == ApiErrorCode.NO_MORE_ITEM) {
                    isEnd = true
                    boardListAdapter.setIsListEnded()
                }
            }
        })
    }
}
