/*
 * Shows a paged list of shares in a RecyclerView and handles the actions each row raises. onCreate
 * reads its settings from the saved state or the arguments, picks the endpoint and query map, and
 * builds a retained adapter with a ShareItemListener. onActivityCreated restores the @State
 * fields, wires the view and, unless the list is display-only or a user-upload list, starts
 * loading. Pages go from requestPage through ShareApi.fetchList to escapeEmptyShares, which
 * filters them, and then to updateView, which appends them and may chain the next request.
 * currentPage and queryData are shared by the refresh, infinite-scroll and detail-screen paths, so
 * each request overwrites the page key.
 */
package com.garnedex.whatscap2.activity.fragment

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.support.customtabs.CustomTabsIntent
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.AddToBoardActivity
import com.garnedex.whatscap2.activity.BoardDetailsActivity
import com.garnedex.whatscap2.activity.LoginActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.activity.ShareDetailActivity
import com.garnedex.whatscap2.activity.ShareListActivity
import com.garnedex.whatscap2.adapter.ShareListAdapter
import com.garnedex.whatscap2.adapter.view_holder.BaseShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.PhotoShareViewHolder
import com.garnedex.whatscap2.adapter.view_holder.ShareItemListener
import com.garnedex.whatscap2.adapter.view_holder.VideoShareViewHolder
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.RemoveBookmarkResponse
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareListResponse
import com.garnedex.whatscap2.api.general.ShareVoteResponse
import com.garnedex.whatscap2.common.InfiniteScrollListener
import com.garnedex.whatscap2.common.NetworkProgressResponseBody
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaFileExt
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.MediaType
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.ShareStatus
import com.garnedex.whatscap2.model.Tag
import com.garnedex.whatscap2.ui.CustomSnackBar
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.runOnUiThread

/**
 * It creates a RecyclerView list of shares with page-driven infinite scrolling.
 */
class ShareListFragment : Fragment() {

    /**
     * Last page number requested. requestNextPage bumps it before each fetch, refresh sets it to
     * 1, and updateView compares it with 1 to decide whether to clear the list first.
     */
    @State
    var currentPage = 1

    /**
     * Sort order sent as the "order" query key. When it is null, onCreate uses "latest" in its
     * place.
     */
    @State
    var orderMode : String? = null

    /**
     * API path chosen in onCreate. It is passed to ShareApi.fetchList and handed on to the detail
     * screen, so that screen can keep paging the same list.
     */
    @State
    lateinit var endPoint : String

    /**
     * Search text. When it is non-null and no tag is set, the search endpoint is used and this
     * text is sent as "q".
     */
    @State
    var queryString : String? = null

    /**
     * A locally cached image that is ready to share. fileUri points at the cache file, and
     * fileExtension holds the MIME type from getImageMIME, which extractForImageSharing uses as
     * the intent type.
     */
    class RawImageMedia : RawMedia(MediaType.Image) {
        var isAnimated : Boolean = false
        var fileUri : Uri? = null
        var fileExtension : String = ""
    }

    /**
     * Base type for media fetched for sharing. It carries its MediaType so a listener can
     * downcast, as invokeShareAction does for images.
     */
    open class RawMedia(val type : MediaType)

    /**
     * Callback that requestRawMedia invokes once the file is in the cache. On a cache hit it is
     * called synchronously. After a download it is called on OkHttp's callback thread.
     */
    interface RawMediaProgressListener {
        fun ready(media : RawMedia)
    }

    /**
     * True for the current user's uploads list. It selects /me/shares, skips the initial load in
     * onActivityCreated and sends snackbars to a BoardDetailsActivity host.
     */
    private var isUserUpload: Boolean = false

    /**
     * Set when parentBoard is non-empty. It makes rows use the board display mode.
     */
    private var isFromBoard = false

    /**
     * Display-only lists disable pull-to-refresh and never fetch, because requestNextPage does
     * nothing for them. They mark the adapter ended after their first updateView.
     */
    var isDisplayOnly: Boolean = false
        private set

    /**
     * Handler bound to the looper of the thread that creates the fragment. voteAction uses it to
     * debounce vote requests.
     */
    private val likeHandler: Handler = Handler()
    /**
     * Placeholder with no effect, so that removeCallbacks has a valid target before the first
     * vote.
     */
    private var likeRunable: Runnable = object : Runnable {
        override fun run() {
            //DO NOTHING
        }
    }

    companion object {
        val EXT_TAG : String = "tag"
        val EXT_QUERY_STRING : String = "query_str"
        val EXT_ORDER_MODE : String = "order_mode"
        /**
         * Action code that voteAction checks. Only this value changes the share's counts and
         * schedules a server call.
         */
        val VOTE_UP : Int = 500
        /**
         * Request code that onRequestPermissionsResult matches for the storage permission.
         */
        val PERM_REQ_STORAGE = 1024
        private val VOTE_DOWN : Int = 501
        private val tag = "share_fragment"

        /**
         * The query string takes precedence over the tag, so only one of them is stored. The order
         * mode is stored in every branch. The other keys that onCreate reads (displayOnly,
         * isUserUpload, parentBoard, interceptPage, endPoint) are not set here, so they fall back
         * to their defaults.
         */
        fun newInstance(queryString: String?, tag: Tag?,
                        orderMode: String?): ShareListFragment {
            val fragment = ShareListFragment()

            val bundle = Bundle()

            if (queryString != null) {
                bundle.putString(EXT_QUERY_STRING, queryString)
                bundle.putString(EXT_ORDER_MODE, orderMode)
            } else if (tag != null) {
                bundle.putParcelable(EXT_TAG, tag)
                bundle.putString(EXT_ORDER_MODE, orderMode)
            } else {
                bundle.putString(EXT_ORDER_MODE, orderMode)
            }

            fragment.arguments = bundle

            return fragment

        }
    }

    var shareTag : Tag? = null
        private set

    lateinit var infiniteScrollListener : InfiniteScrollListener

    lateinit var linearLayoutManager : LinearLayoutManager

    private lateinit var downloadManager : DownloadManager

    var listAdapter : ShareListAdapter? = null
        private set

    var parentBoard = ""
        private set

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        // The instance is retained across configuration changes, so onCreate runs once per
        // fragment and the adapter keeps its loaded items.
        setRetainInstance(true)

        // Each setting prefers the saved state and falls back to the arguments. If neither has a
        // value, nullable settings stay null and flags are false.
        shareTag = (savedInstanceState?.getParcelable(EXT_TAG)) ?:
                (arguments?.getParcelable(EXT_TAG))

        queryString = (savedInstanceState?.getString(EXT_QUERY_STRING)) ?:
                (arguments?.getString(EXT_QUERY_STRING))

        orderMode = (savedInstanceState?.getString(EXT_ORDER_MODE)) ?:
                (arguments?.getString(EXT_ORDER_MODE))

        // The as Boolean? cast gives null when the key is absent, which lets ?: fall through to
        // the arguments.
        isDisplayOnly = savedInstanceState?.get("displayOnly") as Boolean? ?:
                (arguments?.getBoolean("displayOnly") ?: false)

        isUserUpload  = savedInstanceState?.get("isUserUpload") as Boolean? ?:
                (arguments?.getBoolean("isUserUpload") ?: false)

        parentBoard = savedInstanceState?.getString("parentBoard") ?:
                (arguments?.getString("parentBoard") ?: "")

        // A non-empty board id switches rows to board display. The same id is sent when a bookmark
        // is removed.
        isFromBoard = parentBoard.length > 0

        // The cast fails if context is null, so the fragment must already be attached here.
        downloadManager = context?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // -1 stands for none given, which keeps currentPage as it is.
        val interceptPage = savedInstanceState?.get("interceptPage") as Int? ?: arguments?.getInt("interceptPage", -1) ?: -1

        // For lists that load on start, onActivityCreated later resets currentPage to 0. An
        // intercept page therefore only persists for display-only or user-upload lists.
        if (interceptPage != -1) {
            currentPage = interceptPage
        }

        // Built once per onCreate. requestPage adds or overwrites "page" before every fetch.
        queryData  = linkedMapOf()

        queryData.put("order", (orderMode ?: "latest"))

        // Endpoint precedence is tag, then search text, then user uploads, then the endPoint
        // argument, then /share/latest. For example, a tag named x with a null order gives
        // /share/tag with order=latest and tag_name=x.
        if (shareTag != null) {
            endPoint = "/share/tag"
            queryData.put("tag_name", shareTag?.name ?: "")
        } else if (queryString != null) {
            endPoint = "/share/search"
            queryData.put("q", queryString ?: "")
        } else if (isUserUpload) {
            // The uploads endpoint adds no query keys beyond order and page.
            endPoint = "/me/shares"
        } else {
            endPoint = (arguments?.getString("endPoint") ?: "/share/latest")
        }

        Utils.log(arguments.toString())

        Utils.log("ShareListFragment -> endpoint-> $endPoint, raw->${arguments?.getString("endPoint")}")

        // The application context, as this retained adapter outlives the activity; rows bind with
        // their own.
        listAdapter = ShareListAdapter(
            context!!.applicationContext,
            (when (isFromBoard) {
                true -> {
                    BaseShareViewHolder.DISPLAY_IN_BOARD
                }
                else -> {
                    BaseShareViewHolder.DISPLAY_TYPICAL
                }
            }),
            object : ShareItemListener {
                // Pauses visible videos, then gives the detail screen a copy of every loaded item
                // plus the paging state (page, endpoint, tag, query, order) so it can keep
                // loading. The request is started from the activity, so the result returns to the
                // activity under REQUEST_DETAIL_SHARE.
                override fun openShareDetail(position: Int, share: Share, view: View?) {

                    this@ShareListFragment.pauseVideo()
                    val intent = Intent(context, ShareDetailActivity::class.java)
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(ShareDetailActivity.EXT_SHARE, ArrayList(listAdapter?.getItems()))
                    bundle.putInt(ShareDetailActivity.EXT_POS, position)
                    bundle.putInt(ShareDetailActivity.EXT_TARGET_SHAREID, share.shareId)
                    bundle.putParcelable(ShareDetailActivity.EXT_TAG, shareTag)
                    bundle.putString(ShareDetailActivity.EXT_QUERY_STRING, queryString)
                    bundle.putInt(ShareDetailActivity.EXT_LAST_REQUEST_PAGE, currentPage)
                    bundle.putString(ShareDetailActivity.EXT_ENDPOINT, endPoint)
                    bundle.putString(ShareDetailActivity.EXT_ORDER_MODE, orderMode)
                    intent.putExtras(bundle)

                    activity?.startActivityForResult(intent, MainActivity.REQUEST_DETAIL_SHARE)

                }

                override fun likeShare(position: Int, target: Share, isCancel: Boolean) {
                    // Likes always go through voteAction with VOTE_UP. isCancel chooses between
                    // liking and unliking.
                    this@ShareListFragment.voteAction(position, VOTE_UP, target, isCancel)
                }

                // Only the first media item is shared. Non-GIF images are taken from the row's
                // rendered bitmap. GIFs and videos go through requestRawMedia, whose listener only
                // handles images.
                override fun invokeShareAction(position: Int, share: Share) {

                    val media = share.mediaList[0]

                    if (media.type == MediaType.Image && media.fileExt != MediaFileExt.GIF) {
                        shareByImageView(position)
                    } else {
                        this@ShareListFragment.requestRawMedia(share.mediaList[0], object : RawMediaProgressListener {
                            override fun ready(rawMedia: RawMedia) {
                                when(rawMedia.type) {
                                    MediaType.Image -> {
                                        val imageMedia = rawMedia as RawImageMedia
                                        this@ShareListFragment.extractForImageSharing(imageMedia)
                                    }
                                    else -> {}
                                }
                            }
                        })
                    }

                }

                // A logged-in user gets AddToBoardActivity with the share serialized in the
                // extras. Otherwise the login screen opens under REQUEST_LOGIN.
                override fun invokeBookmark(position: Int, share: Share) {
                    if (App.isLoggingIn()) {
                        val bundle = Bundle()
                        bundle.putSerializable("share", share)
                        val intent = Intent(activity?.applicationContext, AddToBoardActivity::class.java)
                        intent.putExtras(bundle)
                        activity?.startActivityForResult(intent, MainActivity.REQUEST_ADD_TO_BOARD)
                    } else {
                        activity?.let {
                            AnkoInternals.internalStartActivityForResult(it, LoginActivity::class.java, MainActivity.REQUEST_LOGIN,
                                emptyArray<Pair<String, Any?>>())
                        }
                    }
                }

                // After the user confirms, the row is removed locally and the server call is made.
                // On success, a BoardDetailsActivity host is told to refresh and is given the new
                // share count.
                override fun invokeUnBookmark(position: Int, share: Share) {

                    AlertDialog.Builder(activity!!)
                        .setMessage(resources.getString(R.string.unbookmark_in_board_confirm_msg))
                        .setPositiveButton(resources.getString(R.string.unbookmark_in_board), {
                            dialogInterface, i ->
                            context?.runOnUiThread {
                                listAdapter?.remove(position)
                            }
                            MeApi.removeBookmark(parentBoard, share.shareId.toString(), object : RemoveBookmarkResponse {
                                override fun onSuccess() {
                                    context?.runOnUiThread {
                                        if (this@ShareListFragment.activity is BoardDetailsActivity && listAdapter != null) {
                                            val boardActivity = (activity as BoardDetailsActivity)
                                            boardActivity.notifyShareListChanged()
                                            //由於是先 Dismiss 再呼叫 boardActivity 的更新數目的邏輯，需要減一
                                            boardActivity.overrideBoardShareCount(listAdapter!!.itemCount - 1)
                                        }

                                    }
                                }
                            })

                        })
                        .setNegativeButton(resources.getString(R.string.cancel), null)
                        .show()

                }

                // Without storage permission this only asks for it. The download is not started,
                // so the user taps again after granting. With permission, the system
                // DownloadManager saves the file into the public folder as mediaId plus its
                // extension.
                override fun invokeDownloadShare(position: Int, share: Share) {

                    val permissionCheck = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)

                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        requestPermissions(permissions, PERM_REQ_STORAGE)
                    } else {
                        //當有權限的時候，走這邊
                        createAppDownloadDir()
                        val media = share.mediaList[0]
                        try {
                            // Processed media that is not video downloads the bigUrl rendition.
                            // Videos and unprocessed media use rawUrl. For example, a processed
                            // JPEG gets bigUrl and a processed video gets rawUrl.
                            val targetUrl = when(media.processStatus == MediaProcessStatus.Processed && media.type != MediaType.Video) {
                                true -> media.bigUrl
                                false -> media.rawUrl
                            }
                            val request = DownloadManager.Request(Uri.parse(targetUrl))
                                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or
                                        DownloadManager.Request.NETWORK_WIFI)
                                .setTitle(resources.getString(R.string.app_name))
                                .setDescription(if (share.caption.length > 0) share.caption else resources.getString(R.string.downloading))
                                .setDestinationInExternalPublicDir("WhatsCap2", media.mediaId + getImgExtension(media.fileExt))
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                            downloadManager.enqueue(request)

                        } catch (e : Exception) {
                            // Any exception while building or enqueuing the request recreates the
                            // host activity.
                            activity?.recreate()
                        }
                    }

                }

                override fun onInvokeSpoilered(position: Int) {
                    listAdapter?.setIsSpoilered(position)
                }

                // Opens a new ShareListActivity filtered by the clicked tag.
                override fun onTagClicked(position: Int, tag: Tag) {

                    activity?.let {

                        AnkoInternals.internalStartActivity(it, ShareListActivity::class.java, arrayOf(
                            ShareListActivity.EXT_TAG to tag))

                    }

                }

                // Opens the link in a Custom Tab with the primary color and the slide animations.
                // Nothing happens when the fragment is detached.
                override fun invokeURL(url: String) {

                    activity?.let {
                        val builder = CustomTabsIntent.Builder()

                        builder.setToolbarColor(resources.getColor(R.color.colorPrimary))

                        builder.setStartAnimations(activity!!, R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
                        builder.setExitAnimations(activity!!, R.anim.android_slide_in_left, R.anim.android_slide_out_right)

                        val customTabsIntent = builder.build()
                        customTabsIntent.launchUrl(activity, Uri.parse(url))
                    }

                }

                override fun invokeLogin() {
                    activity?.let {
                        AnkoInternals.internalStartActivityForResult(it, LoginActivity::class.java, MainActivity.REQUEST_LOGIN,
                            emptyArray<Pair<String, Any?>>())
                    }
                }

                // Asks the ads provider for a fallback to the failed ad type. With a fallback and
                // a valid position, the row is swapped in place. Otherwise the ad row is removed.
                override fun onAdFailure(position: Int, failureAdType: String, originAdType: String) {
                    //Ad loading failed.
                    val replaceObject = App.adsProvider.requestAdsFailover(failureAdType, originAdType)

                    if (replaceObject != null && position != RecyclerView.NO_POSITION) {
                        Utils.log("Ad failure occurred , replacing with ${replaceObject.javaClass.simpleName}")
                        listAdapter?.updateAd(position, replaceObject)
                    } else {
                        Utils.log("Ad failure occurred and no more replacement, hiding ad at $position")
                        listAdapter?.remove(position) //get rid of dead ads.
                    }
                }

            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_share_list, container, false)
    }

    // Fragment.requireView() of later support libraries
    private fun requireView(): View = view!!

    /**
     * Creates the download folder whenever the storage permission is among the answered ones. The
     * download that triggered the request is not resumed.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        //當這個 Fragment 收到了要求獲得權限的 Callback
        if (requestCode == PERM_REQ_STORAGE) {

            for (permission in permissions) {
                if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                    createAppDownloadDir()
                }
            }

        }
    }

    /**
     * mkdir creates only the last directory level and returns false if the folder already exists.
     * The result is ignored.
     */
    fun createAppDownloadDir() {
        Environment.getExternalStoragePublicDirectory("WhatsCap2").mkdir()
    }

    /**
     * The state restore must run before initLayout and the first request, so the restored page and
     * endpoint are in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {

        super.onActivityCreated(savedInstanceState)

        // Overwrites currentPage, orderMode, queryString and endPoint with the values written in
        // onSaveInstanceState, including the endpoint that onCreate derived.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        initLayout()

        if(!isDisplayOnly && !isUserUpload) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            // Set to 0 so that the increment in requestNextPage asks for page 1, and updateView
            // then clears any retained items.
            currentPage = 0

            requestNextPage()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState)
    }

    /**
     * Query parameters for ShareApi.fetchList, kept in insertion order. It must be set in onCreate
     * before requestPage runs.
     */
    lateinit var queryData : LinkedHashMap<String, Any?>

    /**
     * Needs the fragment's view. It runs on every view creation, so each new view gets a fresh
     * layout manager, divider and scroll listener, and the retained adapter is reattached.
     */
    fun initLayout() {

        if (!isDisplayOnly) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object :
                SwipeRefreshLayout.OnRefreshListener {
                // Resets the scroll listener and reloads page 1. The old items stay visible until
                // that page arrives, because updateView clears them only then.
                override fun onRefresh() {
                    infiniteScrollListener.reset()
                    currentPage = 1
                    requestPage(currentPage)
                }
            })
        } else {
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false
        }

        linearLayoutManager = LinearLayoutManager(activity)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        recyclerView.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(recyclerView.context,
            DividerItemDecoration.VERTICAL)

        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(recyclerView.context, R.drawable.list_divider)!!)

        recyclerView.addItemDecoration(dividerItemDecoration)

        // The scroll listener calls requestNextPage when the list nears its end.
        infiniteScrollListener = InfiniteScrollListener({requestNextPage()}, linearLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(infiniteScrollListener)

        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
    }

    /**
     * Offset 0 is used through scrollToPosition, so the list returns to its first row.
     */
    fun scrollToTop() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(0)
    }

    /**
     * Runs 50 ms later on a new handler. The view must still exist at that point, or requireView
     * throws. The target row is placed at the top edge.
     */
    fun scrollToPos(position: Int) {
        Handler().postDelayed({
            requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
                (layoutManager as LinearLayoutManager)
                    .scrollToPositionWithOffset(position, 0)
            }
        }, 50)

    }

    fun scrollToPosNonDelayed(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).run {
            (layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(position, 0)
        }
    }

    /**
     * Appends the given shares to the end of the adapter.
     */
    fun addMissingShare(shareList: List<Share>) {
        listAdapter?.add(shareList)
    }

    /**
     * Returns -1 when there is no adapter.
     */
    fun findByShareId(shareId : Int) : Int {
        return listAdapter?.findShareById(shareId) ?: -1
    }

    /**
     * For VOTE_UP the share is changed at once and its row refreshed. The server call is then
     * debounced: each call cancels the pending request and posts its own 50 ms later. For example,
     * likeCount 10 and voteScore 3 become 11 and 4 on a like, and return to 10 and 3 on a cancel.
     * For any other action the counts are untouched and the existing likeRunable is posted again.
     */
    fun voteAction(index: Int, action: Int, oldShare: Share, isCancel : Boolean) {
        likeHandler.removeCallbacks(likeRunable)

        if (action == VOTE_UP) {

            if (isCancel) {
                //取消 Like 動作
                oldShare.likeCount = (oldShare.likeCount - 1)
                oldShare.voteScore = (oldShare.voteScore - 1)
                oldShare.isLiked = false
                oldShare.isDisliked = false
            } else {
                //一般狀況的 Like
                oldShare.likeCount = (oldShare.likeCount + 1)
                oldShare.voteScore = (oldShare.voteScore + 1)
                oldShare.isLiked = true
                oldShare.isDisliked = false
            }

            context?.runOnUiThread {
                //安全起見在 UI Thread 重整 Adapter
                listAdapter?.update(index, oldShare)
            }

            likeRunable = object : Runnable {
                override fun run() {

                    // The share returned by the server replaces the row at the index captured at
                    // tap time.
                    ShareApi.like(oldShare, isCancel, object: ShareVoteResponse {
                        override fun onSuccess(share: Share) {

                            context?.runOnUiThread {
                                //安全起見在 UI Thread 重整 Adapter
                                listAdapter?.update(index, share)
                            }

                        }
                    })

                }
            }

        }

        likeHandler.postDelayed(likeRunable, 50)
    }

    /**
     * Does nothing for display-only lists, so they never load more pages.
     */
    fun requestNextPage() {

        if (!isDisplayOnly) {
            currentPage += 1
            requestPage(currentPage)
        }

    }

    /**
     * Keeps active shares that have media and whose first media is processed. An unprocessed share
     * is kept only if it is an image owned by the current user. For example, your own unprocessed
     * video is dropped, while your own unprocessed image stays. The filtered list, even if empty,
     * goes to updateView.
     */
    fun escapeEmptyShares(data : List<Share>) {
        val validShares = arrayListOf<Share>()

        data.forEach { share ->
            if (share.mediaList.isNotEmpty() && share.status == ShareStatus.Active) {
                if (share.mediaList[0].processStatus == MediaProcessStatus.Processed) {
                    validShares.add(share)
                } else {
                    //再次判斷是不是屬於自己的 Share
                    if (share.user.userId == App.currentUser?.userId && share.mediaList[0].type == MediaType.Image) {
                        validShares.add(share)
                    }
                }
            }
        }

        this.updateView(validShares)

    }

    /**
     * Writes the page into the shared queryData, then fetches it. Both callbacks switch to the UI
     * thread. An empty page or a NO_MORE_ITEM error marks the adapter ended. Other errors clear
     * the scroll listener's loading flag, so scrolling can trigger a retry.
     */
    fun requestPage(page : Int) {

        queryData.put("page", page)

        ShareApi.fetchList(endPoint, queryData, object : ShareListResponse {
            override fun onSuccess(isPaginationEnd: Boolean, items: List<Share>) {

                requireActivity().runOnUiThread {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                    if (items.isNotEmpty()) {
                        escapeEmptyShares(items)
                    } else {
                        listAdapter?.setIsEnd(true)
                    }
                }

            }

            override fun onError(error: ApiError) {

                activity?.runOnUiThread {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false

                    if (error.code == ApiErrorCode.NO_MORE_ITEM) {
                        listAdapter?.setIsEnd(true)
                    } else {
                        infiniteScrollListener.resetLoading()
                    }
                }

            }
        })

    }

    /**
     * Pauses every visible video row and does nothing when there is no view. When nothing is
     * visible, both positions are NO_POSITION (-1), so the range -1..-1 checks one position, finds
     * no holder and pauses nothing.
     */
    fun pauseVideo() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        if (recyclerView != null) {
            val pl = requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager as LinearLayoutManager

            val firstVisibleItem = pl.findFirstVisibleItemPosition()
            val lastVisibleItem = pl.findLastVisibleItemPosition()

            for (position in firstVisibleItem..lastVisibleItem) {

                val v = recyclerView.findViewHolderForAdapterPosition(position)

                if (v is VideoShareViewHolder) {
                    v.pauseVideo()
                }
            }

        }
    }

    /**
     * When the fragment is marked not visible, its videos are paused.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isVisibleToUser) {
            pauseVideo()
        } else {
            Utils.log("ShareListFragment yes ar")
        }
    }

    /**
     * Sends the cached file's file Uri through a chooser. The intent type is the MIME type that
     * requestRawMedia stored.
     */
    fun extractForImageSharing(media : RawImageMedia) {

        val shareIntent = Intent()
            .apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, media.fileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = media.fileExtension
            }

        activity?.let {
            it.startActivity(
                Intent.createChooser(shareIntent, "分享 CAP 圖")
            )
        }

    }

    /**
     * Share an image file (as JPEG) extracted from an ImageView
     */
    fun extractForImageSharing(uri : Uri) {

        // The type is fixed to JPEG to match the format that shareByImageView compresses to.
        val shareIntent = Intent()
            .apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "image/jpg"
            }

        activity?.let {
            it.startActivity(
                Intent.createChooser(shareIntent, "分享 CAP 圖")
            )
        }
    }

    /**
     * The row at position must be bound and be a photo row, or the cast fails. Its bitmap is
     * written as a quality-100 JPEG to cache.jpg, so each share replaces the previous file.
     */
    fun shareByImageView(position : Int) {

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)

        val photoViewHolder = recyclerView.findViewHolderForAdapterPosition(position) as PhotoShareViewHolder

        val bitmap = photoViewHolder.requestBitmap()

        val appCacheFile = File(getAppCacheDirectory(), "cache.jpg")

        if (bitmap != null) {
            try {

                if (appCacheFile.exists()) {
                    appCacheFile.delete()
                }

                val out = FileOutputStream(appCacheFile)

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.close()

                extractForImageSharing(Uri.fromFile(appCacheFile))

            } catch (e : Exception) {
                Utils.log(e.message)
            }
        } else {
            Utils.log("Error extracting for sharing (bitmap null)")
        }

    }

    /**
     * The cache key is mediaId plus extension in the app cache directory. An image hit calls back
     * immediately. A miss shows a progress snackbar, downloads with OkHttp, writes the file and
     * then calls back, but only for images.
     */
    fun requestRawMedia(media : Media, callback: RawMediaProgressListener) {

        val mediaFileName = media.mediaId + getImgExtension(media.fileExt)
        val appCacheDirectory = getAppCacheDirectory()
        val appCacheFile = File(appCacheDirectory, mediaFileName)

        //Check if the file is cached(downloaded from image source before)
        if (appCacheFile.exists()) {

            when(media.type) {

                MediaType.Image -> {
                    val imgMedia = RawImageMedia()
                    imgMedia.isAnimated = media.fileExt == MediaFileExt.GIF
                    imgMedia.fileUri = Uri.fromFile(appCacheFile)
                    imgMedia.fileExtension = getImageMIME(media.fileExt)
                    callback.ready(imgMedia)
                }
                else -> {}
            }

        } else {

            //Show progress snackbar
            val progressBar = CustomSnackBar(getSnackbarView(), context!!,
                CustomSnackBar.BAR_PROGRESS, CustomSnackBar.BAR_as_STAY)

            progressBar.setMessageText("下載中")
            progressBar.show()

            // A new client is built for each call. Its network interceptor wraps the response body
            // so that reading it reports percentages.
            val client = OkHttpClient()
                .newBuilder()
                .addNetworkInterceptor {
                    val originalResponse = it?.proceed(it.request())
                    originalResponse?.newBuilder()
                        ?.body(
                            NetworkProgressResponseBody(originalResponse.body(),
                                object : NetworkProgressResponseBody.ProgressListener {
                                    // Progress is reported from the thread reading the body, so
                                    // the update is posted to the UI thread. The bar hides once
                                    // done is true.
                                    override fun update(percentage: Int, done: Boolean) {

                                        this@ShareListFragment.activity?.runOnUiThread {
                                            if (!done) {
                                                progressBar.updateProgress(percentage)
                                            } else {
                                                progressBar.hide()
                                            }
                                        }
                                    }
                                }))?.build()
                }
                .build()

            // GIF images use rawUrl, other images use bigUrl and videos use videoUrl. The when
            // lists only Image and Video.
            val targetUrl = when(media.type) {
                MediaType.Image -> {
                    when (media.fileExt == MediaFileExt.GIF) {
                        true -> media.rawUrl
                        else -> media.bigUrl
                    }
                }
                MediaType.Video -> {
                    media.videoUrl
                }
            }

            val request = Request.Builder().url(targetUrl).build()

            client.newCall(request).enqueue(object: Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Utils.log(e.message)
                    this@ShareListFragment.activity?.runOnUiThread {
                        progressBar.hide()
                    }
                }

                override fun onResponse(call: Call, response: Response?) {

                    // An unsuccessful or missing response is closed and the bar hidden. The
                    // listener is never called, so the share simply does not happen.
                    if (response == null || !response.isSuccessful) {
                        response?.close()
                        this@ShareListFragment.activity?.runOnUiThread {
                            progressBar.hide()
                        }
                        return
                    }

                    val appCacheDirectory = getAppCacheDirectory()
                    val mediaFileName = media.mediaId + getImgExtension(media.fileExt)

                    when (media.type) {
                        MediaType.Image -> {
                            //This will cached immediately.
                            val appCacheFile = File(appCacheDirectory, mediaFileName)

                            Utils.log(appCacheDirectory)

                            // The cache directory is recreated if needed before the file is
                            // opened.
                            appCacheDirectory.mkdirs()
                            val out = FileOutputStream(appCacheFile)

                            // The whole body is read into memory. That read drives the progress
                            // listener, which hides the bar when finished.
                            out.write(response?.body()?.bytes())

                            out.close()

                            val imgMedia = RawImageMedia()
                            imgMedia.isAnimated = media.fileExt == MediaFileExt.GIF
                            imgMedia.fileUri = Uri.fromFile(appCacheFile)
                            imgMedia.fileExtension = getImageMIME(media.fileExt)

                            callback.ready(imgMedia)

                        }
                        else -> {
                            // Non-image downloads are discarded and only the bar is hidden.
                            response.close()
                            this@ShareListFragment.activity?.runOnUiThread {
                                progressBar.hide()
                            }
                        }
                    }

                }

            })

        }

    }
    
    /**
     * Display-only and user-upload lists assume a BoardDetailsActivity host. Otherwise a
     * ShareListActivity host is used, and any other host is cast to MainActivity. A different host
     * makes the cast fail.
     */
    fun getSnackbarView() : View {

        Utils.log("${isDisplayOnly} ${isUserUpload}")

        if (isDisplayOnly || isUserUpload) {
            return (activity as BoardDetailsActivity).getSnackBarContainer()
        } else if (activity is ShareListActivity) {
            return (activity as ShareListActivity).getSnackBarContainer()
        }

        return (activity as MainActivity).getSnackBarContainer()
    }

    /**
     * Uses the external cache while external storage is mounted, and the internal cache otherwise.
     * The fragment must be attached.
     */
    fun getAppCacheDirectory() : File {
        return if (isExternalStorageAvailable()) {
            activity!!.externalCacheDir
        } else {
            activity!!.cacheDir
        }
    }

    fun isExternalStorageAvailable() : Boolean {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
    }

    /**
     * File-name suffix used for cache and download file names. Videos are named with their fileExt
     * too.
     */
    fun getImgExtension(mediaFileExt : MediaFileExt) : String {
        return when (mediaFileExt) {
            MediaFileExt.JPEG -> ".jpg"
            MediaFileExt.PNG -> ".png"
            MediaFileExt.GIF -> ".gif"
        }
    }

    /**
     * MIME type for each image format. It becomes the send intent's type for cached images.
     */
    fun getImageMIME(mediaFileExt : MediaFileExt) : String {
        return when (mediaFileExt) {
            MediaFileExt.JPEG -> "image/jpeg"
            MediaFileExt.PNG -> "image/png"
            MediaFileExt.GIF -> "image/gif"
        }
    }

    /**
     * Page 1 clears the list before appending, and later pages only append. Display-only lists end
     * after one batch. Otherwise a batch under 10 items fetches the next page at once. For
     * example, a page of 20 that filters down to 7 chains another request, until an empty page or
     * an error stops the chain.
     */
    fun updateView(itemList: List<Share>) {
        requireActivity().runOnUiThread {
            if (currentPage == 1) {
                listAdapter?.clear()
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }

            listAdapter?.add(itemList)

            if (isDisplayOnly) {
                listAdapter?.setIsEnd(true)
            } else if (itemList.size < 10) {
                requestNextPage()
            }
        }
    }
}
