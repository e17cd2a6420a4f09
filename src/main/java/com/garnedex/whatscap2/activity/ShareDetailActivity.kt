/*
 * Shows a swipeable list of shares, one ShareDetailFragment per page, with a bottom bar for
 * commenting on the current share or quoting a comment on it. onCreate reads the intent extras
 * into shareList and the query settings, and hands shareList to ShareDetailsPagerAdapter.
 * initLayout then selects the page whose share id matches lastseenShareId. Reaching the
 * second-to-last page calls fetchMore, which requests the next server page and appends it to both
 * the adapter and shareList. A comment-target view kept at index 0 of bottomBarRoot is tracked by
 * isShowingCommentTarget and isQuoting, and picker events delivered over EventBus set
 * replyAttachment and rebuild that view. Pressing back returns the current share id and the whole
 * list as the activity result.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v4.view.ViewPropertyAnimatorCompat
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.adapter.events.ImagePickerEvent
import com.garnedex.whatscap2.activity.adapter.events.MediaPickerEvent
import com.garnedex.whatscap2.activity.fragment.ReplyAttachmentBottomSheetFragment
import com.garnedex.whatscap2.activity.fragment.ShareDetailFragment
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.MediaApi
import com.garnedex.whatscap2.api.general.MediaListCallback
import com.garnedex.whatscap2.api.general.ReplyCommentResponse
import com.garnedex.whatscap2.api.general.ReplyShareResponse
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareListResponse
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Prefs
import com.garnedex.whatscap2.model.Comment
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.Tag
import com.garnedex.whatscap2.model.wcCommentAttachment
import com.garnedex.whatscap2.model.wcImageFileAttachment
import com.garnedex.whatscap2.model.wcShareImageAttachment
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.squareup.picasso.Picasso

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_share_detail.*
import kotlinx.android.synthetic.main.element_floating_comment_target.view.*
import kotlinx.android.synthetic.main.element_floating_comment_target_share.view.targetDescription

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class ShareDetailActivity : AppCompatActivity(), ShareDetailFragment.ShareDetailFragmentListener {

    /**
     * Restored by StateSaver and then replaced by the EXT_SHARE extra when present; page positions
     * index it directly, so it must grow in the same order as the adapter's pages.
     */
    @State lateinit var shareList: ArrayList<Share>
    var currentShare: Share? = null
    /**
     * lastseenShareId, not lastseenPos, decides the first page shown in initLayout.
     */
    @State var lastseenPos = 0
    @State var lastseenShareId = 0
    private var orderMode: String? = null
    private var tag: Tag? = null

    private var queryString: String? = null
    /**
     * Request parameters for fetchMore: order, then either tag_name or q, plus a page number that
     * fetchMore adds before each request.
     */
    lateinit var queryData: LinkedHashMap<String, Any?>
    /**
     * Set once the server returns an empty page or NO_MORE_ITEM; after that, fetchMore sends no
     * more requests.
     */
    var isEnd = false
    /**
     * Becomes true whenever the EXT_DISPLAY_MODE key is present, whatever its value; it is passed
     * to every page fragment and stops preloading.
     */
    var voteDisplayMode = false
        private set
    /**
     * Filled asynchronously by fetchRecentUsed and handed to the attachment bottom sheet; it stays
     * empty while no recent media ids are stored.
     */
    var recentUsedMediaList: List<Media> = listOf()

    lateinit var pagerAdapter: ShareDetailsPagerAdapter

    /**
     * Attachment for the next comment or reply; it is sent with the request and cleared by the
     * send button or by the target's close button.
     */
    var replyAttachment: wcCommentAttachment? = null


    /**
     * While true, a target view sits at index 0 of bottomBarRoot, and dismissCommentTarget relies
     * on that slot to remove it.
     */
    var isShowingCommentTarget = false
        private set
    var isQuoting = false
        private set

    private var endPoint = ""
    /**
     * Seeded from the intent, so fetching continues after the pages the caller already loaded;
     * fetchMore increments it before each request.
     */
    private var lastRequestPage = 0
    /**
     * Kept so that updateAfterPicker can rebuild the quote view after an attachment is picked.
     */
    private var focusingComment: Comment? = null                                                    // The comment which is currently focussed .. in quote mode

    private var isActionBarHidden = false
    /**
     * Created once for bottomBarRoot and reused afterwards; see ensureOrCancelAnimator.
     */
    private var actionbarAnimator: ViewPropertyAnimatorCompat? = null

    companion object {
        val REQUEST_PICK_FROM_GALLERY = 27015
        val EXT_SHARE = "share"
        val EXT_POS = "position"
        val EXT_ORDER_MODE = "ordermode"
        val EXT_TARGET_SHAREID = "target_shareId"
        val EXT_ENDPOINT = "endpoint"
        val EXT_QUERY_STRING = "query_string"
        val EXT_LAST_REQUEST_PAGE = "last_req_page"
        val EXT_TAG = "tag"
        val EXT_DISPLAY_MODE = "displaymode"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_detail)
        // State is restored before the extras are read, so when the intent carries EXT_SHARE, its
        // list and ids replace the restored values.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        // Needed for onGalleryPickerEvent and onRecentPickerEvent; it is paired with unregister in
        // onDestroy.
        EventBus.getDefault().register(this)

        intent.extras.run {

            if (containsKey(EXT_SHARE)) {
                shareList = getParcelableArrayList(EXT_SHARE)
                lastseenPos = getInt(EXT_POS)
                lastseenShareId = getInt(EXT_TARGET_SHAREID)
            }

            if (containsKey(EXT_ORDER_MODE)) {
                orderMode = getString(EXT_ORDER_MODE)
            }

            if (containsKey(EXT_ENDPOINT)) {
                endPoint = getString(EXT_ENDPOINT)
            }

            if (containsKey(EXT_QUERY_STRING)) {
                queryString = getString(EXT_QUERY_STRING)
            }

            if (containsKey(EXT_LAST_REQUEST_PAGE)) {
                lastRequestPage = getInt(EXT_LAST_REQUEST_PAGE)
            }

            if (containsKey(EXT_TAG)) {
                tag = getParcelable(EXT_TAG)
            }

            if (containsKey(EXT_DISPLAY_MODE)) {
                voteDisplayMode = true
            }

        }

        queryData = LinkedHashMap()
        // Order defaults to latest, and a tag filter wins over a free-text query, so at most one
        // of tag_name or q is sent.
        queryData["order"] = orderMode ?: "latest"
        if (tag != null) {
            queryData["tag_name"] = tag?.name ?: ""
        } else if (queryString != null) {
            queryData["q"] = queryString ?: ""
        }

        Utils.log("ShareDetails, endpoint->$endPoint")

        pagerAdapter = ShareDetailsPagerAdapter(supportFragmentManager, voteDisplayMode)
        // The adapter builds one fragment per share id it has not seen yet, so page indexes match
        // shareList only while its share ids are unique.
        pagerAdapter.joinShare(shareList)

        viewPager.adapter = pagerAdapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Selecting the second-to-last page calls fetchMore unless vote display mode is on;
            // for example, with 20 shares, selecting position 18 triggers it.
            override fun onPageSelected(position: Int) {

                currentShare = shareList[position]

                // An empty caption is replaced with a fixed placeholder title.
                shareTitle.text = shareList[position].caption.run{ if (isEmpty()) "CAP\u5716" else this }

                // While the user is typing on a share, the target follows the new page; a quote
                // belongs to a comment on the previous page, so quote mode is closed instead.
                if (isShowingCommentTarget) {
                    if (!isQuoting) updateCommentTargetShare(currentShare!!)                              // share mode
                    else dismissCommentTarget()                                                           // exit quote mode
                }

                if (!currentViewPagerPage.checkContainAnyComments()) shouldShowActionBar()                // to handle the situation content shorter than screen

                // preload more shares
                if (position == shareList.size -1 - 1 && !voteDisplayMode) fetchMore()

            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        initLayout()

        fetchRecentUsed()
    }

    fun initLayout() {

        // postponeEnterTransition exists only from API 21 onward, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Utils.log("postponeEnterTransition")
            postponeEnterTransition()
        }

        commentEditText.addTextChangedListener( object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            // Non-blank text shows the cursor and, unless the user is quoting, the share target;
            // clearing the text hides the cursor and removes the share target but leaves a quote
            // in place.
            override fun onTextChanged(chars: CharSequence, i: Int, i1: Int, i2: Int) {
                if (chars.isNotBlank()) {
                    if (!commentEditText.isCursorVisible) commentEditText.isCursorVisible = true
                    if (!isQuoting) updateCommentTargetShare(shareList[currentViewPagerIndex])
                } else {
                    commentEditText.isCursorVisible = false
                    if (!isQuoting) dismissCommentTarget()
                }
            }
        })

        // Linear search by share id; the resulting index also becomes the initial pager item, set
        // without animation.
        val actualShareIndex = findActualShareListIndex(this@ShareDetailActivity.lastseenShareId)
        this.currentShare = shareList[actualShareIndex]
        shareTitle.text = shareList[actualShareIndex].caption.run{ if (isEmpty()) "CAP\u5716" else this }
        viewPager.setCurrentItem(actualShareIndex, false)

        sendBtn.onClick {

            // When the user is not logged in, LoginActivity opens instead of the message being
            // sent.
            if (App.isLoggingIn()) {

                if (!commentEditText.text.isBlank()) {

                    // In quote mode, the reply targets the comment the current page reports as
                    // quoted, not focusingComment.
                    if (isQuoting) {
                        this@ShareDetailActivity.postReply(shareList[this@ShareDetailActivity.currentViewPagerIndex],
                                this@ShareDetailActivity.currentViewPagerPage.quotingCommentObject!!,
                                commentEditText.text.toString())
                    } else {
                        this@ShareDetailActivity.postComment(shareList[this@ShareDetailActivity.currentViewPagerIndex],
                                commentEditText.text.toString())
                    }

                    // postReply and postComment have already passed replyAttachment to the
                    // request, so clearing it here only resets the next message.
                    replyAttachment = null

                } else {
                    commentEditText.error = resources.getString(R.string.empty_content)
                }
            } else {
                startActivity<LoginActivity>()
            }
        }

        attachmentBtn.onClick {
            if (App.isLoggingIn()) {
                ReplyAttachmentBottomSheetFragment.newInstance(recentUsedMediaList).show(supportFragmentManager,"BOTTOMSHEET")
            } else {
                startActivity<LoginActivity>()
            }
        }

        cancelBtn.onClick {
            onBackPressed()
        }
    }

    /**
     * Appends the next server page; for example, with lastRequestPage at 2 it requests page 3, and
     * on any error other than NO_MORE_ITEM the counter returns to 2, so the next preload asks for
     * page 3 again.
     */
    private fun fetchMore() {

        Utils.log("ShareDetails Fetchmore $endPoint")

        if (!isEnd) {

            lastRequestPage++
            queryData["page"] = lastRequestPage

            ShareApi.fetchList(endPoint,
                             queryData,
                             object : ShareListResponse {
                                 // New items are added on the UI thread to both the adapter and
                                 // shareList; both skip share ids already present, which keeps
                                 // page positions aligned with shareList.
                                 override fun onSuccess(flag: Boolean, items: List<Share>) {
                                     if (items.isEmpty()) {
                                         isEnd = true
                                     } else runOnUiThread { pagerAdapter.joinShare(items); shareList.addAll(items.distinctBy { it.shareId }.filter { item -> shareList.none { it.shareId == item.shareId } }) }
                                 }

                                 override fun onError(error: ApiError) {
                                    if (error.code == ApiErrorCode.NO_MORE_ITEM) {
                                        isEnd = true
                                    } else runOnUiThread { lastRequestPage-- }
                                 }
                             })
        }
    }

    /**
     * Loads Media objects for the stored recent media ids; when none are stored, it makes no
     * request and leaves the list unchanged.
     */
    private fun fetchRecentUsed() {

        val recentArray = Prefs(applicationContext).getRecentUsedMedia()

        if (recentArray.isNotEmpty()) {
            MediaApi.list(recentArray,
                          object: MediaListCallback {
                              override fun onSuccess(mediaList: List<Media>) {
                                recentUsedMediaList = mediaList
                             }
                          })
        }
    }

    /**
     * Returns the first index whose shareId matches, or -1 when no share matches.
     */
    private fun findActualShareListIndex(shareId: Int): Int {

        shareList.forEachIndexed { index, data ->
            if (data.shareId == shareId) {
                return index
            }
        }

        return -1
    }

    /**
     * Inserts the comment, freshly built by the page, into whichever page is current at the time
     * of the call.
     */
    fun injectNewComment(shareComment: Comment) {
        currentViewPagerPage.run {
            injectComment(craftComment(shareComment, false), true)
        }
    }

    /**
     * Clears the target and the input before the request, so the UI resets without waiting; on
     * success, the reply is added to the current page and any attached media id is recorded as
     * recently used.
     */
    fun postReply(share: Share, comment: Comment, content: String) {

        this.dismissCommentTarget()
        commentEditText.text.clear()

        ShareApi.replyComment(share.shareId, comment.commentId, content, replyAttachment, object : ReplyCommentResponse {

            override fun onSuccess(comment: Comment) {
                if (comment.media != null) Prefs(applicationContext).addRecentUsedMedia(comment.media!!.mediaId)
                currentViewPagerPage.run {
                    injectCommentReply(craftReply(comment))
                }
                fetchRecentUsed()                                                                  // refetch used-list
            }

            override fun onError(error: ApiError) {
                super.onError(error)
            }
        })
    }

    /**
     * Same flow as postReply, but it posts a top-level comment on the share and inserts it through
     * injectNewComment.
     */
    fun postComment(share: Share, content: String) {

        this.dismissCommentTarget()
        commentEditText.text.clear()

        ShareApi.replyShare(share.shareId, content, replyAttachment, object : ReplyShareResponse {

            override fun onSuccess(shareComment: Comment) {
                if (shareComment.media != null) Prefs(applicationContext).addRecentUsedMedia(shareComment.media!!.mediaId)
                injectNewComment(shareComment)
                fetchRecentUsed()                                                                  // refetch used-list
            }

            override fun onError(error: ApiError) {
                super.onError(error)
            }
        })
    }

    /**
     * Removes index 0, the slot where both updateCommentTarget methods insert their view, and also
     * leaves quote mode.
     */
    fun dismissCommentTarget() {
        if (isShowingCommentTarget) {
            bottomBarRoot.removeViewAt(0)
            isShowingCommentTarget = false
            isQuoting = false
        }
    }

    /**
     * Always rebuilds: any existing target is removed first, then a fresh share target is added at
     * index 0.
     */
    fun updateCommentTargetShare(targetShare: Share) {

        this.dismissCommentTarget()

        val targetCommentObjectContainer = layoutInflater.inflate(R.layout.element_floating_comment_target_share, null)

        val thumbnailUrl = if (this@ShareDetailActivity.replyAttachment != null) {

            if (this@ShareDetailActivity.replyAttachment is wcImageFileAttachment) "file://${this@ShareDetailActivity.replyAttachment!!.path}"
            else this@ShareDetailActivity.replyAttachment!!.path

        } else targetShare.mediaList[0].normalUrl

        Picasso.get()
                .load(thumbnailUrl)
                .resize(dip(48), dip(48))
                .onlyScaleDown()
                .centerCrop()
                .into(targetCommentObjectContainer.targetThumbnail)


        targetCommentObjectContainer.targetDescription.text = if (this@ShareDetailActivity.replyAttachment != null) resources.getString(R.string.comment_target_description_thishasattatchment) else resources.getString(R.string.comment_target_description)

        // Closing the target also discards the pending attachment.
        targetCommentObjectContainer.closeBtn.onClick {
            this@ShareDetailActivity.replyAttachment = null
            this@ShareDetailActivity.dismissCommentTarget()
        }

        bottomBarRoot.addView(targetCommentObjectContainer, 0)
        isShowingCommentTarget = true
    }

    /**
     * Enters quote mode for targetComment; the thumbnail loads only when an attachment is set, and
     * the bottom bar is forced visible.
     */
    fun updateCommentTargetReply(targetComment: Comment) {                                             // target comment means in 'QUOTE' mode

        this.dismissCommentTarget()

        focusingComment = targetComment

        val AttachmentCommentContainer = layoutInflater.inflate(R.layout.element_floating_comment_target, null)

        if (this@ShareDetailActivity.replyAttachment != null) {

            val thumbnailUrl = if (this@ShareDetailActivity.replyAttachment is wcImageFileAttachment) "file://${this@ShareDetailActivity.replyAttachment!!.path}"
            else this@ShareDetailActivity.replyAttachment!!.path

            Picasso.get()
                    .load(thumbnailUrl)
                    .resize(dip(48), dip(48))
                    .onlyScaleDown()
                    .centerCrop()
                    .into(AttachmentCommentContainer.targetThumbnail)
        }

        // The label prefix depends on whether an attachment is set, followed by the quoted user's
        // nickname.
        val targetUsername = "${
        if (this@ShareDetailActivity.replyAttachment != null) resources.getString(R.string.comment_reply_to_username_thishasattachment)
        else resources.getString(R.string.comment_reply_to_username)
        } ${targetComment.user.nickname}"

        AttachmentCommentContainer.targetUsernameView.text = targetUsername
        AttachmentCommentContainer.targetCommentView.text = targetComment.msg

        AttachmentCommentContainer.closeBtn.onClick {
            this@ShareDetailActivity.replyAttachment = null
            this@ShareDetailActivity.dismissCommentTarget()
        }

        bottomBarRoot.addView(AttachmentCommentContainer, 0)
        shouldShowActionBar()
        isShowingCommentTarget = true
        isQuoting = true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    val currentViewPagerIndex get() = viewPager.currentItem
    /**
     * With a FragmentStatePagerAdapter, instantiateItem returns the fragment already attached at
     * that position if there is one, and otherwise creates it through getItem.
     */
    val currentViewPagerPage get() = pagerAdapter.instantiateItem(viewPager, currentViewPagerIndex) as ShareDetailFragment

    /**
     * The result carries the current page's share id and the whole list, including shares appended
     * by fetchMore.
     */
    override fun onBackPressed() {
        val returnIntent = Intent()
        returnIntent.putExtra("targetShareId", this.currentViewPagerPage.targetShare.shareId)
        returnIntent.putExtra("shareList", shareList as Serializable)
        setResult(Activity.RESULT_OK, returnIntent)
        Utils.log("sharedetail onBackPressed()");
        super.onBackPressed()
    }

    /**
     * Creates the animator on first use; on later calls, it cancels any running animation so the
     * next translation starts from the current position.
     */
    fun ensureOrCancelAnimator(target: View) {
        if (actionbarAnimator == null) {
            actionbarAnimator = ViewCompat.animate(target)
            actionbarAnimator?.setDuration(300)
            actionbarAnimator?.setInterpolator(LinearOutSlowInInterpolator())
        } else {
            actionbarAnimator?.cancel()
        }
    }

    /**
     * Slides the bottom bar vertically by dip(distance); a distance of 0 returns it to its resting
     * place.
     */
    fun animateActionBar(distance: Int) {

        val actionBarRoot = bottomBarRoot

        ensureOrCancelAnimator(actionBarRoot)
        actionbarAnimator?.translationY(dip(distance).toFloat())?.start()
    }

    /**
     * Animates only on an actual change of state, so repeated show or hide calls from the pages do
     * not restart the animation.
     */
    fun handleActionBarAppearance(visible: Boolean) {
        if (isActionBarHidden && visible) { isActionBarHidden = false; animateActionBar(0) }
        else if (!isActionBarHidden && !visible) { isActionBarHidden = true; animateActionBar(bottomBarRoot.height)}
    }

    fun hideKeyboard() {
        Utils.hideKeyboard(commentEditText)
    }

    override fun shouldHideActionBar() {
        handleActionBarAppearance(false)
    }

    override fun shouldShowActionBar() {
        handleActionBarAppearance(true)
    }

    /**
     * Rebuilds the target after an attachment is chosen: the quote view for focusingComment in
     * quote mode, and otherwise the share view for currentShare.
     */
    fun updateAfterPicker() {
        if (isQuoting) updateCommentTargetReply(focusingComment!!)
        else updateCommentTargetShare(currentShare!!)
    }

    /**
     * Delivered on the main thread; a gallery pick is wrapped as a local image file attachment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGalleryPickerEvent(imagePickerEvent: ImagePickerEvent) {
        replyAttachment = wcImageFileAttachment(imagePickerEvent.payload!!)
        updateAfterPicker()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRecentPickerEvent(mediaPickerEvent: MediaPickerEvent) {
        replyAttachment = wcShareImageAttachment(mediaPickerEvent.payload!!)
        updateAfterPicker()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Keeps parallel lists of shares and their prebuilt fragments; getItem returns the stored
     * fragment instead of creating a new one.
     */
    inner class ShareDetailsPagerAdapter(fragmentManager: FragmentManager, private val isDisplayMode: Boolean) : FragmentStatePagerAdapter(fragmentManager) {

        private val shareList: ArrayList<Share> = ArrayList()
        private val fragmentList: ArrayList<ShareDetailFragment> = ArrayList()

        /**
         * Each unseen share gets a fragment whose arguments hold the share, its index within
         * dataList and the display mode; that index restarts at 0 for every batch.
         */
        fun joinShare(dataList: List<Share>) {

            dataList.forEachIndexed { index, share ->
                if (isNotExist(share.shareId)) {
                    val bundle = Bundle()
                    bundle.putParcelable("data", share)
                    bundle.putInt("pos", index)
                    bundle.putBoolean("isDisplayMode", isDisplayMode)

                    val fragment = ShareDetailFragment()
                    fragment.arguments = bundle

                    shareList.add(share)
                    fragmentList.add(fragment)
                }
            }
            notifyDataSetChanged()
        }

        override fun getItem(position: Int): ShareDetailFragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return shareList.size
        }

        private fun isNotExist(shareId: Int): Boolean {
            return shareList.none { it.shareId == shareId }
        }
    }

}
