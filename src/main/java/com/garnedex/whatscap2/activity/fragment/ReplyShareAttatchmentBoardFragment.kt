/*
 * Shows the user's boards as a two-column grid that loads ten boards per page from MeApi.boards
 * and appends each page as the user scrolls to the bottom. onCreateView resets paging, builds the
 * adapter and requests the first page, and the scroll listener requests later ones. The flags
 * isLoading, isEnd and shouldInvokeLoadMore are shared by the listener and the response callbacks,
 * and together they decide whether another request goes out. A tap on a cell is passed through the
 * adapter and view holder to the hosting activity's BoardClickListener.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.BoardListResponse
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.MediaType
import com.garnedex.whatscap2.ui.RoundedCornerTransform
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick

class ReplyShareAttatchmentBoardFragment : Fragment() {
    /**
     * Number of the last page loaded; the next request asks for currentPage + 1, so after two
     * successful pages it asks for page 3.
     */
    private var currentPage = 0
    private var isLoading = false
    private var isEnd = false
    /**
     * Cleared before a scroll-triggered request and set again when a response arrives, so repeated
     * onScrolled calls at the bottom start only one request.
     */
    var shouldInvokeLoadMore = true
    lateinit var callback: BoardClickListener
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: BoardGridAdapter

    companion object {
        private val COLUMN_PER_ROW = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_board_list, container, false)
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView

        // Restarts paging from the first page each time the view is created, because
        // initRecyclerView builds a new adapter with an empty list.
        currentPage = 0
        initRecyclerView()
        invokeParseMore()
        return view
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host activity must implement BoardClickListener. This runs before onCreateView, so
        // callback is set by the time initRecyclerView hands it to the adapter.
        callback = activity as BoardClickListener
    }

    fun initRecyclerView() {
        adapter = BoardGridAdapter(context!!, callback)
        val layoutManager = GridLayoutManager(context, COLUMN_PER_ROW)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val totalItemCount = recyclerView.layoutManager.itemCount
                val lastVisible = (recyclerView.layoutManager as GridLayoutManager).findLastVisibleItemPosition()
                // True when the last item is on screen; for example, with 10 items loaded and
                // position 9 visible, 9 + 1 == 10.
                val endHasBeenReached = lastVisible + 1 == totalItemCount

                // isEnd stops requests once the server has reported no more boards, while
                // isLoading and shouldInvokeLoadMore keep a request in flight from being repeated.
                if (endHasBeenReached && shouldInvokeLoadMore&& !isEnd && !isLoading) {
                    shouldInvokeLoadMore = false
                    invokeParseMore()
                }
            }
        })
    }

    fun invokeParseMore() {
        if (!isLoading) {
            isLoading = true

            // Page numbers start at 1, so the first call after onCreateView sends page 1 with
            // count 10.
            val params = linkedMapOf(
                    "page" to currentPage + 1,
                    "count" to 10
            )
            MeApi.boards(params, object : BoardListResponse {
                override fun onSuccess(boardList: List<Board>, trash: List<Board>?) {

                    if (boardList != null) {

                        // An empty page marks the end, so the scroll listener stops asking for
                        // more.
                        isEnd = boardList.isEmpty()

                        // The adapter is changed on the UI thread, and the call is skipped once
                        // the fragment has no context.
                        context?.runOnUiThread {
                            adapter.feed(boardList)
                        }
                        // isLoading is cleared here and on error, so only after a null list
                        // invokeParseMore requests nothing more.
                        isLoading = false
                        shouldInvokeLoadMore = true
                        // Advanced only on success, so after an error the same page number is sent
                        // again on the next scroll.
                        currentPage += 1
                    } else {
                        isEnd = true
                        shouldInvokeLoadMore = false
                    }
                }

                override fun onError(error: ApiError) {
                    // Only the NO_MORE_ITEM code ends paging. Any other error leaves isEnd false
                    // and re-enables loading, so scrolling to the bottom retries.
                    isEnd = error.code == ApiErrorCode.NO_MORE_ITEM
                    isLoading = false
                    shouldInvokeLoadMore = true
                }

            })
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }


    // Interfaces
    interface BoardClickListener {
        fun onBoardClick(board: Board)
    }

    // Adapter
    class BoardGridAdapter(private val context: Context,
                           private val callback: BoardClickListener) : RecyclerView.Adapter<BoardItemViewHolder>() {

        private var boardList: ArrayList<Board> = ArrayList()

        /**
         * Appends rather than replaces, so each page extends the grid; notifyDataSetChanged
         * rebinds every visible cell.
         */
        fun feed(payload: List<Board>) {
            boardList.addAll(payload)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoardItemViewHolder {
            return BoardItemViewHolder(context, parent, R.layout.cell_board_grid, callback)
        }

        override fun getItemCount(): Int {
            return boardList.size
        }

        override fun onBindViewHolder(viewHolder: BoardItemViewHolder, position: Int) {
            viewHolder.feed(boardList[position])
        }
    }

    // ViewHolder
    class BoardItemViewHolder(private val context: Context,
                              parent: ViewGroup,
                              layoutRes: Int,
                              val callback: BoardClickListener) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {

        private val thumbnailImage = itemView.findViewById(R.id.thumbnailImage) as ImageView
        private val thumbnailTitle = itemView.findViewById(R.id.thumbnailTitle) as TextView
        private val container = itemView.findViewById(R.id.boardContainer) as RelativeLayout

        /**
         * Cell width is the screen width minus getMargin's 36, split between the two columns. With
         * a width of 360, this gives (360 - 36) / 2 = 162.
         */
        private var pixelsPerFrame = (Utils.getDeviceScreenWidth(context) -  getMargin()) / 2
        /**
         * pixelsPerFrame after Utils.convertDp2Px; this is the square size Picasso resizes each
         * thumbnail to in feed.
         */
        private var exactPixels = Utils.convertDp2Px(pixelsPerFrame.toFloat(), context).toInt()

        private var leftContainerLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        private var rightContainerLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        /**
         * Left-column cells get 12 dp on the outer edge and 6 dp toward the gap, and right-column
         * cells get the mirror, so the gap between columns is 6 + 6 = 12 dp.
         */
        init {
            leftContainerLayoutParams.leftMargin = context.dip(12)
            leftContainerLayoutParams.rightMargin = context.dip(6)

            rightContainerLayoutParams.leftMargin = context.dip(6)
            rightContainerLayoutParams.rightMargin = context.dip(12)

        }

        /**
         * The outer 12 dp on each side plus the 6 + 6 gap add up to 3 × 12 = 36.
         */
        fun getMargin(): Int {
            // Margins are:
            //  12dp
            // 6dp 6dp
            // 12dp
            return 12 * 3
        }

        fun feed(board: Board) {
            //========================//
            // 1. set image
            //==========================//
            thumbnailImage.layoutParams = RelativeLayout.LayoutParams(pixelsPerFrame, pixelsPerFrame)
            thumbnailTitle.layoutParams = RelativeLayout.LayoutParams(pixelsPerFrame, pixelsPerFrame)
            thumbnailTitle.text = board.name

            //===================//
            // 3. padding
            // ==================//
            if (position % 2 == 0) {
                // Even adapter positions are the left column of the two-column grid; for example,
                // position 4 is left and 5 is right.
                container.layoutParams = leftContainerLayoutParams
            } else {
                container.layoutParams = rightContainerLayoutParams
            }
            var left = thumbnailTitle.paddingLeft
            var right  = thumbnailTitle.paddingRight
            var top = thumbnailTitle.paddingTop
            var bottom = thumbnailTitle.paddingBottom
            thumbnailTitle.setPadding(left, top, right, bottom)

            //===================//
            // 4. click logic
            // ==================//
            container.onClick {
                // Each bind replaces the click handler, so a recycled cell reports the board it
                // currently shows.
                callback.onBoardClick(board)
            }


            //==========================//
            // 5. set thumbnail image
            //==========================//

            Picasso.get().cancelRequest(thumbnailImage)
            // Cancelling the earlier load and clearing the image keeps a recycled cell from
            // showing the previous board's thumbnail; boards with no image share stay blank.
            thumbnailImage.setImageDrawable(null)
            var share = board.lastShare
            if (share != null) {
                // Only the first media item of the board's last share is used, and only when it is
                // an image.
                val media = share.mediaList.firstOrNull()
                if (media != null && media.type == MediaType.Image) {
                    val imageUrl = media.normalUrl
                    val requestCreator = Picasso.get().load(imageUrl)
                    requestCreator.resize(exactPixels, exactPixels)
                    // Resize, the rounded-corner transform and centerCrop together give an
                    // exactPixels square, and noFade shows it without Picasso's fade-in.
                    requestCreator.transform(RoundedCornerTransform())
                    requestCreator.noFade()
                    requestCreator.centerCrop()
                    requestCreator.into(thumbnailImage, object: Callback {
                        override fun onSuccess() {

                        }

                        override fun onError(e: Exception) {
                        }

                    })
                }
            }

        }
    }

}
