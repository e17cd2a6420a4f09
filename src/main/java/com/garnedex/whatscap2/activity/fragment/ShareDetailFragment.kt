/*
 * Shows one share's detail screen: a square main image over a blurred backdrop, caption, tags,
 * like, bookmark and share controls, and a paged comment list with nested replies. onCreateView
 * reads the share from the arguments, sizes and loads the images and wires the listeners. It then
 * calls reset, fillShareInfo and queryComments in that order. Comment pages arrive through
 * ShareApi callbacks, are built into rows by craftComment and craftReply, and are added on the UI
 * thread by injectComment; scrolling to the exact bottom asks for the next page until isEndReached
 * is set. The host must be a ShareDetailActivity that implements ShareDetailFragmentListener,
 * because it is cast for action bar toggling, keyboard hiding and reply targeting.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.CoordinatorLayout
import android.support.v4.app.Fragment
import android.support.v4.widget.NestedScrollView
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.AddToBoardActivity
import com.garnedex.whatscap2.activity.FullScreenImagePreviewActivity
import com.garnedex.whatscap2.activity.LoginActivity
import com.garnedex.whatscap2.activity.MainActivity
import com.garnedex.whatscap2.activity.ShareDetailActivity
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.QueryCommentsResponse
import com.garnedex.whatscap2.api.general.QueryRepliesResponse
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareVoteResponse
import com.garnedex.whatscap2.common.ShareDetailCommentFactory
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.Comment
import com.garnedex.whatscap2.model.MediaFileExt
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.MediaType
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.WcLikeImageView
import com.garnedex.whatscap2.ui.wcBlurProcessor
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.apmem.tools.layouts.FlowLayout
import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.startActivity

class ShareDetailFragment : Fragment() {
    lateinit var rootView: CoordinatorLayout
    lateinit var shareImage: SimpleDraweeView
    lateinit var shareImageBlurrer: SimpleDraweeView
    lateinit var tagContainer: FlowLayout
    lateinit var likeBtn: WcLikeImageView
    lateinit var targetShare: Share
    /**
     * One-based comment page sent to queryComments; it advances only after a non-empty page
     * arrives, and reset puts it back to 1.
     */
    var currentCommentPage = 1
    /**
     * Once true, the scroll listener stops asking for more comments; it is set by injectIsEnd and
     * by a NO_MORE_ITEM error.
     */
    var isEndReached = false
    /**
     * Guards against overlapping comment requests, since the scroll listener can fire many times
     * while the view sits at the bottom.
     */
    private var isLoadingComments = false
    /**
     * checkContainAnyComments treats a TextView as first child as meaning no comment rows are
     * shown yet, and injectComment clears that content before the first real row.
     */
    var commentSectionRoot: LinearLayout? = null
        private set
    /**
     * The comment row whose quote button was tapped; injectCommentReply puts the new reply into it
     * and then clears this field and quotingCommentObject.
     */
    var quotingViewRoot: View? = null
        private set
    var quotingCommentObject: Comment? = null
        private set
    private var adapterPosition = 0
    private var isDisplayMode = false
    /**
     * Messages longer than this are cut to their first 100 characters plus " …" with a show-more
     * button; a 130-character message shows 100 characters until the button is tapped.
     */
    private val REPLY_MAX_MSG_THRESHOLD = 100
    /**
     * likeHandler and likeRunable debounce voting: each voteAction removes the pending runnable
     * before posting again 50 ms later, so several taps within that window send only the last
     * request.
     */
    private val likeHandler = Handler()
    private var likeRunable: Runnable = Runnable { }
    /**
     * Assigned in onAttach with a plain cast, so a host activity that does not implement the
     * interface throws ClassCastException there.
     */
    lateinit var callback: ShareDetailFragmentListener

    companion object {
        /**
         * voteAction applies its optimistic changes and request only when given VOTE_UP.
         */
        val VOTE_UP = 10
        val VOTE_DOWN = 20
    }

    /**
     * Runs before onCreateView, so callback is ready before the scroll listener can use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as ShareDetailFragmentListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_share_detail, container, false) as CoordinatorLayout

        // If arguments is null, targetShare is never set and the first read of it throws
        // UninitializedPropertyAccessException.
        arguments?.apply {
            targetShare = getParcelable<Share>("data")
            adapterPosition = getInt("pos")
            isDisplayMode = getBoolean("isDisplayMode")
        }

        shareImage = rootView.findViewById(R.id.shareImage)
        shareImageBlurrer = rootView.findViewById(R.id.shareImageBlurrer)
        tagContainer = rootView.findViewById(R.id.tagContainer)
        commentSectionRoot = rootView.findViewById(R.id.commentSectionRoot)
        likeBtn = rootView.findViewById(R.id.likeBtn)

        if (isDisplayMode) {
            likeBtn.visibility = View.GONE
        }

        val holderLayout = rootView.findViewById<NestedScrollView>(R.id.holderLayout)
        // Scrolling down, or any scroll event with no upward movement, hides the action bar;
        // scrolling up shows it.
        val scrollListener = NestedScrollView.OnScrollChangeListener { v, _, scrollY, _, oldScrollY ->
            if (scrollY >= oldScrollY) {
                callback.shouldHideActionBar()
            } else {
                callback.shouldShowActionBar()
            }

            // The bottom is reached when scrollY equals content height minus viewport height; with
            // a 3000 px child and a 1900 px viewport that is 1100, and the next page loads only at
            // exactly 1100. If there is no child, the cast of null to Int throws.
            val child = v.getChildAt(0)
            val diff = (child?.measuredHeight as Int) - v.measuredHeight
            if (scrollY ==  diff && !isEndReached) {
                queryComments()
            }
        }
        holderLayout.setOnScrollChangeListener(scrollListener)

        // The transition name holds the share id, for example "detailTransaction#42", so a
        // shared-element transition can pair this image with its share.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareImage.transitionName = "detailTransaction#" + targetShare.shareId
        }

        // The height is set to the screen width ("x"), which keeps both image views square; on a
        // 1080 px wide screen both are 1080 px tall.
        val screenMeta = getScreenSize()
        val newHeight = screenMeta.get("x")

        shareImage.layoutParams.height = newHeight!!
        shareImage.requestLayout()
        shareImageBlurrer.layoutParams.height = newHeight
        shareImageBlurrer.requestLayout()

        // Only the first media item is shown; an empty mediaList throws here.
        val media = targetShare.mediaList[0]

        val processingIndicator = rootView.findViewById<TextView>(R.id.processingIndicator)
        processingIndicator.visibility = if (media.processStatus != MediaProcessStatus.Processed) View.VISIBLE else View.GONE

        // The backdrop loads normalUrl resized to 128x128 and runs it through wcBlurProcessor as a
        // Fresco postprocessor; setOldController lets the view reuse its current controller.
        val blurrer = wcBlurProcessor()
        val imageRequestBuilder = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(media.normalUrl)).setResizeOptions(ResizeOptions(128, 128))
                .setPostprocessor(blurrer)
                .setLocalThumbnailPreviewsEnabled(true).build()
        val draweeController = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequestBuilder)
                .setOldController(shareImageBlurrer.controller)
                .build()
        shareImageBlurrer.controller = draweeController

        // GIFs always use rawUrl. Other images use normalUrl once processed, and rawUrl while
        // processing is still pending.
        val imageUrlString = if (media.fileExt == MediaFileExt.GIF) media.rawUrl else (if (media.processStatus == MediaProcessStatus.Processed) media.normalUrl else media.rawUrl)

        val imageUri = Uri.parse(imageUrlString)

        // Non-GIF images go through Picasso. Unprocessed raw images are scaled to 720 px wide,
        // with a height of 0 keeping the aspect ratio, and onlyScaleDown leaves smaller images
        // alone: 2160x1440 becomes 720x480, while 600x400 stays as is.
        if (media.fileExt != MediaFileExt.GIF) {
            if (media.processStatus == MediaProcessStatus.Processed) {
                Picasso
                        .get()
                        .load(imageUri)
                        .noFade()
                        .into(shareImage, object : Callback {
                            override fun onSuccess() {}

                            override fun onError(e: Exception) {}
                        })
            } else {
                Picasso
                        .get()
                        .load(imageUri)
                        .noFade()
                        .resize(720, 0).onlyScaleDown()
                        .into(shareImage, object : Callback {
                            override fun onSuccess() {}

                            override fun onError(e: Exception) {}
                        })
            }
        } else {
            // GIFs go through Fresco with autoplay on, so the animation runs in place.
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri).build()
            val controller = Fresco.newDraweeControllerBuilder().setImageRequest(imageRequest)
                    .setOldController(shareImage.controller)
                    .setAutoPlayAnimations(true)
                    .build()
            shareImage.controller = controller
        }

        // Hides the keyboard first, then opens the full-screen preview with the whole share.
        shareImage.onClick {
            (activity as ShareDetailActivity).hideKeyboard()
            startActivity<FullScreenImagePreviewActivity>(
                    FullScreenImagePreviewActivity.EXT_SHARE to targetShare
            )
        }

        val cmtBtn = rootView.findViewById<ImageView>(R.id.cmtBtn)
        cmtBtn.onClick {
            callback.shouldShowActionBar()
        }

        // reset must run before queryComments so that paging starts at page 1 with no stale quote
        // target.
        reset()
        fillShareInfo()
        queryComments()

        // Climbs four parents from the quote button to the comment row root, whose tag is the
        // Comment set in craftComment; this depends on comment_row's nesting depth. craftComment
        // reads this field, so it must be assigned before any comment row is built.
        onQuoteClickListener = View.OnClickListener { v ->
            val commentRoot = v.parent
                    .parent
                    .parent
                    .parent as View
            val commentObj = commentRoot.tag as Comment
            onQuoteClick(commentObj, commentRoot)
        }

        // The current isLiked is passed as isCancel, so tapping an already liked share takes the
        // like back.
        likeBtn.onClick {
            voteAction(VOTE_UP, targetShare.isLiked)
        }

        return rootView
    }

    lateinit var onQuoteClickListener: View.OnClickListener

    /**
     * Returns the display size in pixels under "x" and "y"; if the context or display is null,
     * both values are 0.
     */
    fun getScreenSize(): HashMap<String, Int> {
        val display = context?.windowManager?.defaultDisplay

        val size = Point()
        display?.getSize(size)

        return hashMapOf(
                Pair("x", size.x),
                Pair("y", size.y)
        )
    }

    fun reset() {
        currentCommentPage = 1
        isEndReached = false
        isLoadingComments = false
        resetQuoteTarget()
    }

    fun resetQuoteTarget() {
        quotingViewRoot = null
        quotingCommentObject = null
    }

    /**
     * Builds one comment row: name, relative time, a message cut down by REPLY_MAX_MSG_THRESHOLD,
     * an optional image and a quote button. Replies get a new ShareDetailCommentFactory holding
     * every reply, and only the featured subset is shown at first.
     */
    fun craftComment(commentObj: Comment, isLast: Boolean): View {
        // Comment row components
        val commentRow = layoutInflater.inflate(R.layout.comment_row, null)
        val commentImage = commentRow.findViewById<ImageView>(R.id.commentImage)
        val messageView = commentRow.findViewById<TextView>(R.id.messageView)
        val usernameView = commentRow.findViewById<TextView>(R.id.usernameView)
        usernameView.text = commentObj.user.nickname

        val timeView = commentRow.findViewById<TextView>(R.id.timeView)
        // createTime is compared with the current time in seconds, since currentTimeMillis is
        // divided by 1000.
        timeView.text = " • ${Utils.getTimeAgo(commentObj.createTime, System.currentTimeMillis() / 1000)}"

        messageView.text = if (commentObj.msg.length > REPLY_MAX_MSG_THRESHOLD) {
            commentRow.findViewById<TextView>(R.id.showMoreMessageBtn).visibility = View.VISIBLE
            commentObj.msg.substring(0, REPLY_MAX_MSG_THRESHOLD) + " …"
        } else {
            commentObj.msg
        }

        // Tapping show-more puts back the full message and hides the button.
        commentRow.findViewById<TextView>(R.id.showMoreMessageBtn).onClick {
            messageView.text = commentObj.msg
            commentRow.findViewById<TextView>(R.id.showMoreMessageBtn).visibility = View.GONE
        }


        if (commentObj.media != null) {
            context?.runOnUiThread {
                Picasso.get().load(commentObj.media!!.normalUrl).into(commentImage)
            }
        }

        commentImage.onClick {
            (activity as ShareDetailActivity).hideKeyboard()
            startActivity<FullScreenImagePreviewActivity>(
                    FullScreenImagePreviewActivity.EXT_MEDIA to commentObj.media!!
            )
        }

        if (!commentObj.replyList.isEmpty()) {
            val repliesSection = commentRow.findViewById<LinearLayout>(R.id.commentRowSectionRightReplies)
            repliesSection.visibility = View.VISIBLE
            // Each call to craftComment replaces the comment's factory, so reply paging state
            // starts fresh for the new row.
            commentObj.repliesFactory = ShareDetailCommentFactory()
            commentObj.replyList.forEach { commentObj.repliesFactory.appendComment(it) }
            val featured = commentObj.repliesFactory.extractFeaturedReply()
            commentObj.repliesFactory.isShowingFeatured = true
            featured.forEach { repliesSection.addView(craftReply(it)) }
            // The load-more button is added only when there are more replies than the featured
            // threshold, and it always goes last in the section.
            if (commentObj.replyList.size > commentObj.repliesFactory.REPLY_FEATURED_THRESHOLD) repliesSection.addView(craftLoadMoreReply())
            // craftLoadMoreReply's click handler reads this tag to find the comment that owns the
            // replies.
            repliesSection.tag = commentObj
        }

        commentRow.findViewById<FrameLayout>(R.id.quoteBtn).setOnClickListener(onQuoteClickListener)
        // The quote listener reads this tag after climbing up from the quote button.
        commentRow.tag = commentObj

        return commentRow
    }

    /**
     * Builds the white-text load-more pill. The first tap inserts the already-loaded non-featured
     * replies from filterFeatured; later taps fetch more from the server through queryReplies.
     */
    fun craftLoadMoreReply(): View {
        val target = TextView(context)
        target.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }

        target.background = context?.resources?.getDrawable(R.drawable.bg_load_more_btn)
        target.setPadding(dip(16), dip(8), dip(16), dip(8))
        target.gravity = Gravity.CENTER
        target.text = resources.getString(R.string.load_more_reply)
        target.textColor = Color.parseColor("#FFFFFF")

        target.onClick {
            val parent = it!!.parent as LinearLayout
            val originComment = parent.tag as Comment
            val factory = originComment.repliesFactory

            if (factory.isShowingFeatured) {
                // Inserting at childCount - 1 places each reply just before the button, which
                // stays last.
                factory.filterFeatured().forEach { parent.addView(craftReply(it), parent.childCount - 1) }
                // Last view in replies container is Load More btn
                if (parent.childCount - 1 == originComment.noOfReply) {
                    parent.removeViewAt(parent.childCount - 1)
                }
                factory.isShowingFeatured = false
            } else {
                queryReplies(originComment, parent)
                factory.isShowingFeatured = false
            }
        }

        return target
    }

    /**
     * Builds a reply row like craftComment's, but with no nested replies and no quote button.
     */
    fun craftReply(replyObj: Comment): View {
        val replyRow = layoutInflater.inflate(R.layout.comment_reply_row, null)

        val replyImage = replyRow.findViewById<ImageView>(R.id.replyImage)
        val messageView = replyRow.findViewById<TextView>(R.id.messageView)
        val usernameView = replyRow.findViewById<TextView>(R.id.usernameView)
        usernameView.text = replyObj.user.nickname
        val timeView = replyRow.findViewById<TextView>(R.id.timeView)
        timeView.text = " • ${Utils.getTimeAgo(replyObj.createTime, System.currentTimeMillis() / 1000)}"

        messageView.text = if (replyObj.msg.length > REPLY_MAX_MSG_THRESHOLD) {
            replyRow.findViewById<TextView>(R.id.showMoreMessageBtn).visibility = View.VISIBLE
            replyObj.msg.substring(0, REPLY_MAX_MSG_THRESHOLD) + " …"
        } else {
            replyObj.msg
        }

        replyRow.findViewById<TextView>(R.id.showMoreMessageBtn).onClick {
            messageView.text = replyObj.msg
            replyRow.findViewById<TextView>(R.id.showMoreMessageBtn).visibility = View.GONE
        }

        if (replyObj.media != null) {
            context?.runOnUiThread {
                Picasso.get().load(replyObj.media!!.normalUrl).into(replyImage)
            }
        }

        replyImage.onClick {
            (activity as ShareDetailActivity).hideKeyboard()
            startActivity<FullScreenImagePreviewActivity>(
                    FullScreenImagePreviewActivity.EXT_MEDIA to replyObj.media!!
            )
        }

        // The row was inflated with a null parent, so layout params from the XML root are not
        // applied; they are set here along with 8 dp vertical margins.
        replyRow.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            setMargins(0, dip(8), 0, dip(8))
        }

        replyRow.tag = replyObj

        return replyRow
    }

    /**
     * Inserts a new reply at the top of the quoted comment's replies section, makes the section
     * visible and clears the quote target. It does nothing when no quote is pending, and it
     * assumes the quoted root is a LinearLayout.
     */
    fun injectCommentReply(injectTarget: View) {
        context?.runOnUiThread {
            if (quotingViewRoot != null) {
                val repliesWrapper = ((quotingViewRoot as LinearLayout).findViewById<LinearLayout>(R.id.commentRowSectionRightReplies))

                repliesWrapper.visibility = View.VISIBLE
                repliesWrapper.addView(injectTarget, 0)

                resetQuoteTarget()
            }
        }
    }

    /**
     * Marks paging finished. It adds a grey footer only when real comment rows exist, so an empty
     * list keeps its own first TextView, which checkContainAnyComments relies on.
     */
    fun injectIsEnd() {
        isEndReached = true
        context?.runOnUiThread {
            if (checkContainAnyComments()) {
                val target = TextView(context)
                val padding = dip(16)
                target.setPadding(padding, padding, padding, padding)
                target.gravity = Gravity.CENTER
                target.text = resources.getString(R.string.no_more_comments)
                target.textColor = Color.parseColor("#909090")

                commentSectionRoot?.addView(target, commentSectionRoot!!.childCount)
            }
        }
    }

    /**
     * On the first real comment, clears the section's existing content and gives it a rounded
     * white background. shouldPin puts the row at index 0; otherwise it is appended.
     */
    fun injectComment(commentView: View, shouldPin: Boolean) {
        context?.runOnUiThread {
            if (!checkContainAnyComments()) {
                commentSectionRoot?.removeAllViews()
                commentSectionRoot?.background = resources.getDrawable(R.drawable.rounded_white)
            }

            if (shouldPin) {
                commentSectionRoot?.addView(commentView, 0)
            } else {
                commentSectionRoot?.addView(commentView)
            }
        }
    }

    /**
     * Tells the activity which comment the next reply targets, and keeps the comment and its row
     * so injectCommentReply can put the reply in place.
     */
    private fun onQuoteClick(quotingCommentObject: Comment, quotingViewRoot: View) {
        (activity as ShareDetailActivity).updateCommentTargetReply(quotingCommentObject)
        this.quotingCommentObject = quotingCommentObject
        this.quotingViewRoot = quotingViewRoot
    }

    private fun queryReplies(comment: Comment, container: LinearLayout) {
        // The factory's page is pre-incremented, so the value sent is one past the stored page and
        // is saved before the request returns, whether it succeeds or fails.
        ShareApi.queryReplies(
                comment.shareId,
                comment.commentId,
                ++comment.repliesFactory.currentReplyPage,
                object : QueryRepliesResponse {
                    override fun onSuccess(replyList: List<Comment>) {
                        context?.runOnUiThread {
                            // Insert before the Load More btn
                            replyList.forEach { container.addView(craftReply(it), container.childCount - 1) }
                            // Same rule as in craftLoadMoreReply: the button goes once the count
                            // of reply rows reaches noOfReply.
                            if (container.childCount - 1 == comment.noOfReply) {
                                container.removeViewAt(container.childCount - 1)
                            }
                        }
                    }

                    override fun onError(error: ApiError) {
                    }
                }
        )
    }

    /**
     * Requests currentCommentPage and appends each returned comment as an unpinned row.
     */
    private fun queryComments() {
        if (isLoadingComments) return
        isLoadingComments = true
        ShareApi.queryComments(targetShare.shareId, currentCommentPage, object : QueryCommentsResponse {
            override fun onSuccess(shareReplyList: List<Comment>) {
                // The loading flag is cleared on success and on error, so a later scroll can
                // retry.
                isLoadingComments = false
                // A page the pager has already removed (no context) can't build rows: the answer
                // is dropped.
                if (!shareReplyList.isEmpty() && context != null) {
                    shareReplyList.forEachIndexed { i, it ->
                        injectComment(craftComment(it, i == shareReplyList.size - 1), false)
                    }

                    // A first page with fewer than 10 comments ends paging at once; for example, 7
                    // comments add the footer. Later short pages do not, and the end then comes
                    // from a NO_MORE_ITEM error.
                    if (shareReplyList.size < 10 && currentCommentPage == 1) {
                        injectIsEnd()
                    }

                    // The page advances only after rows were added, so an empty or dropped answer
                    // asks for the same page again.
                    currentCommentPage += 1
                }
            }

            override fun onError(error: ApiError) {
                isLoadingComments = false
                // Other error codes leave isEndReached false and the page unchanged, so the next
                // scroll to the bottom asks again.
                if (error.code == ApiErrorCode.NO_MORE_ITEM) {
                    isEndReached = true
                    injectIsEnd()
                }
            }
        })
    }

    /**
     * Fills the header from targetShare: caption, share and bookmark buttons, comment count, tags
     * and like state.
     */
    private fun fillShareInfo() {
        val captionTextView = rootView.findViewById<TextView>(R.id.caption)
        val shareBtn = rootView.findViewById<ImageView>(R.id.shareBtn)
        val cmtCount = rootView.findViewById<TextView>(R.id.cmtCount)
        val bookmarkBtn = rootView.findViewById<ImageView>(R.id.bookmarkBtn)
        val tagContainer = rootView.findViewById<FlowLayout>(R.id.tagContainer)

        // The caption's parent is hidden when the caption is null or empty. Web URLs are linkified
        // and their clicks go to invokeURL, and returning true marks each click as handled.
        if (!targetShare.caption.isNullOrEmpty()) {
            (captionTextView.parent as LinearLayout).visibility = View.VISIBLE

            captionTextView.text = targetShare.caption
            val movement = BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, captionTextView)
            movement.setOnLinkClickListener { _, url -> invokeURL(url); true }
            captionTextView.movementMethod = movement
        } else {
            (captionTextView.parent as LinearLayout).visibility = View.GONE
        }

        shareBtn.onClick {
            invokeShare()
        }

        cmtCount.text = targetShare.commentCount.toString()
        // A comment count of zero or less is hidden instead of showing "0".
        cmtCount.visibility = if (targetShare.commentCount <= 0) View.GONE else View.VISIBLE

        // Existing tag views are removed first, so calling this again does not repeat tags.
        tagContainer.removeAllViews()

        if (!targetShare.tagList.isEmpty()) {
            tagContainer.visibility = View.VISIBLE
            targetShare.tagList.forEach {
                val target = context?.let { ctx -> (ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.tag_view, null) }

                target?.findViewById<TextView>(R.id.tagName)?.apply {
                    text = it.name
                    onClick { }
                }

                tagContainer.addView(target)
            }
        } else {
            tagContainer.visibility = View.GONE
        }

        bookmarkBtn.onClick {
            invokeBookmark()
        }

        updateVoteInfo()
    }

    /**
     * When logged in, opens AddToBoardActivity with the share serialized under "share"; otherwise
     * opens login. Both start from the activity, so the result reaches it with MainActivity's
     * request codes.
     */
    fun invokeBookmark() {
        if (App.isLoggingIn()) {
            val bundle = Bundle()
            bundle.putSerializable("share", targetShare)

            val addToBoardIntent = Intent(activity?.applicationContext, AddToBoardActivity::class.java)
            addToBoardIntent.putExtras(bundle)
            activity?.startActivityForResult(addToBoardIntent, MainActivity.REQUEST_ADD_TO_BOARD)
        } else {
            activity?.startActivityForResult<LoginActivity>(MainActivity.REQUEST_LOGIN)
        }
    }

    /**
     * Posts to the UI thread because it is also called from the vote response callback.
     */
    fun updateVoteInfo() {
        context?.runOnUiThread { likeBtn.setLike(targetShare.isLiked, targetShare.likeCount) }
    }

    /**
     * Updates the share at once and sends the request later. For example, with likeCount 12 and
     * not yet liked, a tap sets 13 and isLiked true, and after 50 ms calls ShareApi.like with
     * isCancel false.
     */
    fun voteAction(vote: Int, isCancel: Boolean) {
        likeHandler.removeCallbacks(likeRunable)

        val voteCallback: ShareVoteResponse = object : ShareVoteResponse {
            override fun onSuccess(share: Share) {
                // The server's share replaces the local one wholesale, overwriting the optimistic
                // counts.
                targetShare = share
                updateVoteInfo()
            }

            override fun onError(error: ApiError) {
                super.onError(error)
            }
        }

        if (vote == VOTE_UP) {
            if (isCancel) {
                targetShare.likeCount--
                targetShare.voteScore--
                targetShare.isLiked = false
                targetShare.isDisliked = false
            } else {
                targetShare.likeCount++
                targetShare.voteScore++
                targetShare.isLiked = true
                targetShare.isDisliked = false
            }
            updateVoteInfo()

            likeRunable = object : Runnable {
                override fun run() {
                    ShareApi.like(targetShare, isCancel, voteCallback)
                }
            }
        }

        likeHandler.postDelayed(likeRunable, 50)
    }

    /**
     * Compresses the drawable's bitmap to a quality-100 JPEG named cache.jpg in the external
     * cache, replacing any earlier file, then shares its file Uri. With no drawable, or on any
     * exception, a short toast is shown.
     */
    fun shareByImageView() {
        if (shareImage.drawable != null) {
            val bitmap = (shareImage.drawable as BitmapDrawable).bitmap
            val file = File(activity?.externalCacheDir, "cache.jpg")

            try {
                if (file.exists()) {
                    file.delete()
                }

                val outStream = FileOutputStream(file)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                outStream.close()

                val uri = Uri.fromFile(file)
                extractForImageSharing(uri!!)
            } catch (e: Exception) {
                Utils.log(e.message)
                Toast.makeText(context, "分享失敗", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "分享失敗", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the image as an EXTRA_STREAM through ACTION_SEND with read permission granted, and
     * lets the user pick the target app in a chooser.
     */
    fun extractForImageSharing(uri: Uri) {
        val shareIntent = Intent()

        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "image/jpg"

        activity?.startActivity(Intent.createChooser(shareIntent, "分享 CAP 圖"))
    }

    /**
     * Only non-GIF images from the first media item are shared; any other media does nothing.
     */
    fun invokeShare() {
        // Media sharing
        val medium = targetShare.mediaList[0]

        if (medium.type == MediaType.Image && medium.fileExt != MediaFileExt.GIF) {
            shareByImageView()
        }
    }

    /**
     * Opens the link in a Custom Tab with the primary-colour toolbar and slide animations; it is
     * ignored while the fragment is detached.
     */
    fun invokeURL(url: String) {
        if (activity != null) {
            val intentBuilder = CustomTabsIntent.Builder()
            intentBuilder.setToolbarColor(resources.getColor(R.color.colorPrimary))
            intentBuilder.setStartAnimations(activity!!, R.anim.slide_in_right, R.anim.slide_out_left)
            intentBuilder.setExitAnimations(activity!!, R.anim.slide_in_left, R.anim.slide_out_right)
            val customTabsIntent = intentBuilder.build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

    /**
     * True whenever the first child is not a TextView, which includes an empty section and a null
     * commentSectionRoot, since null !is TextView is true.
     */
    fun checkContainAnyComments(): Boolean {
        return commentSectionRoot?.getChildAt(0) !is TextView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host activity, which onAttach requires.
     */
    interface ShareDetailFragmentListener {
        fun shouldHideActionBar()
        fun shouldShowActionBar()
    }
}
