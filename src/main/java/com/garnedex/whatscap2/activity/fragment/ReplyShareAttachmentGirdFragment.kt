/*
 * Shows a three-column grid of shared media that loads in pages and lets the user pick one item. A
 * fragment is built through one of the companion factories, which put a mode and, for boards, a
 * board id into its arguments. onCreateView turns these into a request path, shows the progress
 * bar, sets up the grid and requests page 1. Later pages are requested from the scroll listener,
 * while the isLoading, isEnd and shouldInvokeLoadMore flags stop requests from overlapping or
 * going past the end. Tapping a cell posts a MediaPickerEvent with that Media to the default
 * EventBus and finishes the host activity.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.events.MediaPickerEvent
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareListResponse
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.Share
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.sdk25.coroutines.onClick

class ReplyShareAttachmentGirdFragment : Fragment(){

	companion object {
		/**
		 * The two mode codes are only compared with MODE_MY_UPLOAD, so any other mode value builds
		 * a board path.
		 */
		val MODE_MY_UPLOAD = 25565
		val MODE_SHARE_LIST = 25566

		fun newMyUploadInstance(): ReplyShareAttachmentGirdFragment {
			val paraBundle = Bundle()
			paraBundle.putInt("mode", MODE_MY_UPLOAD)

			val paraFragment = ReplyShareAttachmentGirdFragment()
			paraFragment.arguments = paraBundle

			return paraFragment
		}

		fun newShareListInstance(targetBoard: Board): ReplyShareAttachmentGirdFragment {
			val paraBundle = Bundle()
			paraBundle.putInt("mode", MODE_SHARE_LIST)
			paraBundle.putString("boardId", targetBoard.boardId)

			val paraFragment = ReplyShareAttachmentGirdFragment()
			paraFragment.arguments = paraBundle

			return paraFragment
		}
	}

	/**
	 * MediaItemViewHolder divides the screen width by 3 on its own, so changing this count needs
	 * that divisor changed too.
	 */
	private val COLUMN_PER_ROW = 3

	lateinit var recyclerView: RecyclerView
	lateinit var progressBar: ProgressBar

	lateinit var adapter: MediaGridAdapter

	private var isLoading = false
	private var isEnd = false
	/**
	 * Counts the pages that loaded successfully. Each request asks for currentPage + 1, so the
	 * first request asks for page 1.
	 */
	private var currentPage = 0

	/**
	 * The scroll listener clears this before it requests a page, and both callbacks set it back.
	 * Further onScrolled calls during one fetch therefore start nothing.
	 */
	var shouldInvokeLoadMore = true
	private var currentMode = -1
	private var endpointUrl = ""

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val layoutView = inflater.inflate(R.layout.fragment_reply_share_attachment_grid, container, false)

		recyclerView = layoutView.findViewById<View>(R.id.recyclerView) as RecyclerView
		progressBar = layoutView.findViewById<View>(R.id.progressBar) as ProgressBar

		arguments?.apply {
			if (containsKey("mode")) {
				currentMode = getInt("mode")
				// For example, MODE_MY_UPLOAD gives "/me/shares" and board id "abc" gives
				// "/me/board/abc". A missing boardId leaves the path ending in "/board/".
				endpointUrl = "/me" + if (currentMode == MODE_MY_UPLOAD) "/shares" else "/board/" + (getString("boardId") ?: "")
			}
		}

		setLoading()
		initRecyclerView()

		// The first page is requested at once. The progress bar shown above is hidden once the
		// first page request finishes.
		invokeParseMore()

		return layoutView
	}

	fun initRecyclerView() {
		val gridLayoutManager = GridLayoutManager(context, COLUMN_PER_ROW)
		// context!! throws if the fragment is not attached, so this is only called from
		// onCreateView.
		adapter = MediaGridAdapter(context!!, object : MediaClickListener {
			override fun onMediaClick(media: Media) {
				val event = MediaPickerEvent()
				event.payload = media
				EventBus.getDefault().post(event)
				// The event is posted before finish() so subscribers still get the picked media.
				// activity is null once the fragment is detached.
				this@ReplyShareAttachmentGirdFragment.activity?.finish()
			}
		})

		recyclerView.layoutManager = gridLayoutManager
		recyclerView.adapter = adapter
		recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				super.onScrolled(recyclerView, dx, dy)

				val layoutManager = recyclerView.layoutManager
				val totalItemCount = layoutManager.itemCount
				// Example: with 12 items and position 11 last visible, 11 + 1 == 12, so the next
				// page is requested. The cast relies on the GridLayoutManager set above.
				val lastVisibleItemPosition = (layoutManager as GridLayoutManager).findLastVisibleItemPosition()

				// Load the next page once the last item becomes visible
				if ((lastVisibleItemPosition + 1) == totalItemCount) {
					if (shouldInvokeLoadMore) {
						if (!isEnd && !isLoading) {
							shouldInvokeLoadMore = false
							invokeParseMore()
						}
					}
				}
			}
		})
	}

	fun invokeParseMore() {
		if (!isLoading) {
			isLoading = true

			// The isLoading guard drops a call made while a request is in flight, such as one from
			// onCreateView and a scroll arriving together.
			ShareApi.fetchList(endpointUrl, linkedMapOf("page" to currentPage + 1), object : ShareListResponse {
				override fun onSuccess(isNoMoreItem: Boolean, shareList: List<Share>) {
					// The end is reached when a page comes back with no items.
					isEnd = shareList.isEmpty()

					// The adapter and progress bar are touched only on the UI thread. If context
					// is null the page is dropped, but currentPage still advances.
					context?.runOnUiThread {
						adapter.feed(shareList)
						setLoadFinished()
					}

					isLoading = false
					shouldInvokeLoadMore = true

					// Only a successful page moves the counter, so a failed page is asked for
					// again with the same number.
					currentPage++
				}

				override fun onError(error: ApiError) {
					// Any other error leaves isEnd false, so reaching the bottom again retries the
					// request.
					isEnd = error.code == ApiErrorCode.NO_MORE_ITEM

					context?.runOnUiThread {
						setLoadFinished()
					}

					isLoading = false
					shouldInvokeLoadMore = true
				}
			})
		}
	}

	private fun setLoading() {
		progressBar.visibility = View.VISIBLE
	}

	internal fun setLoadFinished() {
		progressBar.visibility = View.GONE
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	class MediaGridAdapter(private val context: Context, private val callback: MediaClickListener) : RecyclerView.Adapter<MediaItemViewHolder>() {

		private val mediaList = ArrayList<Share>()

		/**
		 * New pages are appended without removing duplicates, and the whole list is redrawn.
		 */
		fun feed(mediaList: List<Share>) {
			this.mediaList.addAll(mediaList)

			notifyDataSetChanged()
		}

		override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MediaItemViewHolder {
			return MediaItemViewHolder(context, viewGroup, R.layout.viewholder_reply_share_attachment_grid, callback)
		}

		override fun getItemCount(): Int= mediaList.size

		override fun onBindViewHolder(holder: MediaItemViewHolder, position: Int) {
			// Each cell shows the first Media of its Share.
			holder.feedMedia(mediaList[position].mediaList[0])
		}

	}

	class MediaItemViewHolder(private val context: Context, parent: ViewGroup, layoutRes: Int, val callback: MediaClickListener) : RecyclerView.ViewHolder(parent.inflate(layoutRes)) {

		private val container: FrameLayout = itemView.findViewById<View>(R.id.container) as FrameLayout
		private val thumbnail: ImageView = itemView.findViewById<View>(R.id.thumbnailImage) as ImageView

		fun feedMedia(media: Media) {
			// Cells are square at a third of the screen width, for example 1080 px gives 360 ×
			// 360.
			val width = Utils.getDeviceScreenWidth(context) / 3
			thumbnail.layoutParams = FrameLayout.LayoutParams(width, width)

			// resize with centerCrop fills the square without distortion. The empty callback
			// ignores both the result and errors.
			Picasso.get().load(media.normalUrl).run {
				resize(width, width)
				centerCrop()
				into(thumbnail, object: Callback {
					override fun onSuccess() {
					}

					override fun onError(e: Exception) {
					}

				})
			}

			// The listener is set again on each bind, so a recycled holder reports the media it
			// shows now.
			container.onClick {
				callback.onMediaClick(media)
			}
		}

	}

	interface MediaClickListener {
		fun onMediaClick(media: Media)
	}

}
