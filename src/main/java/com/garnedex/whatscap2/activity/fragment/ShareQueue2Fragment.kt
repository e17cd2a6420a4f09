/*
 * Shows a stack of up to three share cards that the user votes on by swiping, flinging or tapping
 * a vote button, and pages more shares in from ShareApi as the stack drains. getList fills
 * sharesPreloadQueue, and checkCardStack moves shares from it into displayShareStack while addCard
 * builds a matching card in displayCardStack. The two display lists stay index-aligned, with index
 * 0 as the top card, and moveCards lays them out and gives the touch listener to the top card
 * only. A vote calls like or dislike on the top share, animates the card away, and removeCard
 * drops index 0 from both lists before rechecking the stack. Once the list has ended and no card
 * is left, setNoMore shows a notice with a retry button.
 */
package com.garnedex.whatscap2.activity.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.ShareDetailActivity
import com.garnedex.whatscap2.activity.adapter.Interfaces.ShareQueueCallback
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.ShareApi
import com.garnedex.whatscap2.api.general.ShareVoteResponse
import com.garnedex.whatscap2.api.general.VoteListResponse
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.model.MediaFileExt
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.ShareQueueDraggerCard
import com.garnedex.whatscap2.ui.ShareQueueVoteButton

import org.jetbrains.anko.dip
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.textColor
import org.jetbrains.anko.windowManager
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk25.coroutines.onClick

class ShareQueue2Fragment : Fragment() {
    companion object {
        /**
         * Static and lateinit, so newInstance must run before any touch reaches a card; every
         * instance shares the last callback set.
         */
        lateinit var callback: ShareQueueCallback

        /**
         * Fraction of the device's maximum fling velocity that a horizontal fling must pass to
         * count as a vote.
         */
        val FLIING_VELOCITY = .3f

        private val FLING_UNKNOWN = -1
        /**
         * FLING_LEFT leads to ShareApi.like and the positive button, and FLING_RIGHT leads to
         * dislike and the negative button.
         */
        val FLING_LEFT = 255
        val FLING_RIGHT = 256
        private const val FLING_UP = 257
        private const val FLING_DOWN = 258
        /**
         * Drag progress, as a percentage, at which the device vibrates and releasing the card
         * casts a vote.
         */
        val VOTE_CONFIRM_THRESHOLD = 30

        /**
         * Scales the card's rotation, in degrees: when the card centre has moved initCenterX
         * pixels from rest, the rotation is 30 degrees.
         */
        val HORIZONTAL_OSCILLATION = 30f

        /**
         * Overwrites the shared companion callback, so creating a second fragment redirects the
         * first one's callback too.
         */
        fun newInstance(callback: ShareQueueCallback): ShareQueue2Fragment {
            this.callback = callback
            return ShareQueue2Fragment()
        }
    }

    private var gestureDetector: GestureDetector? = null
    private var isCardSliding = false
    /**
     * Written on every drag move and read on release by voteCard and resetCard to choose the vote
     * and which button to animate.
     */
    private var lastFlingDirection = FLING_UNKNOWN

    private var rootView: RelativeLayout? = null
    lateinit var cardContainer: RelativeLayout
    /**
     * Stops voteCard from starting a second dismissal before moveCards has laid out the next card.
     */
    private var canDismissCard = true

    var votePositiveBtn: ShareQueueVoteButton? = null
    var voteNegativeBtn: ShareQueueVoteButton? = null

    /**
     * Null requests the first page; after that each successful fetch stores the endpoint for the
     * next page.
     */
    private var nextEndpoint: String? = null
    private var isEnd = false
    private var isFetching = false
    /**
     * Shares waiting to become cards; checkCardStack takes them from the end, so the newest
     * additions are shown first.
     */
    private val sharesPreloadQueue = ArrayList<Share>()
    /**
     * Must stay index-aligned with displayCardStack: removeCard and voteCard both treat index 0 of
     * each as the same top share.
     */
    private val displayShareStack = ArrayList<Share>()
    private var isEndNoticeRoot: LinearLayout? = null
    private val displayCardStack = ArrayList<ShareQueueDraggerCard>()

    /**
     * Separate from the touch listener's own isVibrated flag; only voteCard reads it.
     */
    private var isVibrated = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_share_queue2, container, false) as RelativeLayout
        cardContainer = rootView!!.findViewById(R.id.cardsContainer)
        gestureDetector = GestureDetector(context!!, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float
            ): Boolean {
                var result = false

                val configuration = ViewConfiguration.get(context)
                // Speed is normalized against the device maximum: with a maximum of 8000 px/s, a
                // velocityX of -3000 gives 0.375, which passes 0.3. Direction then comes from
                // comparing raw positions, not from the sign of the velocity.
                val vX = Math.abs(velocityX) / configuration.scaledMaximumFlingVelocity
                Math.abs(velocityY)

                if (vX > FLIING_VELOCITY) {
                    if (e2.rawX > e1.rawX) {
                        onSwipe(FLING_RIGHT)
                    } else {
                        onSwipe(FLING_LEFT)
                    }
                    // Returning true makes onTouch return at once, so the drag handling is skipped
                    // for the event that ended in a fling.
                    result = true
                }

                return result
            }
        })

        val displayMetrics = DisplayMetrics()
        context?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        // Starts the first fetch as soon as the view exists; cards are added once it returns.
        getList()

        return rootView
    }

    /**
     * Replaces any earlier notice so that only one is shown. The text depends on App.isLoggingIn,
     * and the retry button is added only for a logged-in user. The vote buttons slide off-screen
     * sideways by their own width.
     */
    private fun setNoMore() {
        context?.runOnUiThread {
            if (isEndNoticeRoot != null) {
                cardContainer.removeView(isEndNoticeRoot)
                isEndNoticeRoot = null
            }
            val noticeRoot = LinearLayout(context).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
                }
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // Starts transparent so that it can fade in over 200 ms once it is added.
                alpha = 0f
            }

            val noMoreTV = TextView(context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                )
                setPadding(context.dip(8), context.dip(8), context.dip(8), context.dip(8))
                textSize = if (App.isLoggingIn()) 16f else 24f
                textColor = Color.parseColor("#bdbdbd")
                text = if (App.isLoggingIn()) "沒有更多圖片了，稍後再來吧" else "請先登入"
            }
            noticeRoot.addView(noMoreTV)

            if (App.isLoggingIn()) {
                val btn = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.inflater_button, noticeRoot, false) as TextView
                val l = btn.layoutParams as LinearLayout.LayoutParams
                l.setMargins(0, dip(8), 0, 0)
                btn.text = "尋找更多"
                // Clearing both buttons lets checkCardStack create new ones, because it adds
                // buttons only when both are null. A null nextEndpoint restarts paging from the
                // first page, and removing the listener stops a second tap from starting another
                // fetch.
                btn.onClick {
                    rootView?.removeView(votePositiveBtn)
                    rootView?.removeView(voteNegativeBtn)
                    votePositiveBtn = null
                    voteNegativeBtn = null
                    nextEndpoint = null
                    isEnd = false
                    btn.setOnClickListener(null)
                    noMoreTV.text = "正在尋找 …"
                    getList()
                }
                noticeRoot.addView(btn)
            }

            isEndNoticeRoot = noticeRoot
            cardContainer.addView(noticeRoot)
            noticeRoot.animate().alpha(1f).setDuration(200).start()
            votePositiveBtn?.animate()
                ?.translationXBy(-votePositiveBtn!!.width.toFloat())
                ?.setDuration(400)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.start()
            voteNegativeBtn?.animate()
                ?.translationXBy(voteNegativeBtn!!.width.toFloat())
                ?.setDuration(400)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.start()
        }
    }

    /**
     * isFetching lets checkCardStack avoid a second, parallel fetch. An empty page is followed at
     * once by a fetch of the next endpoint, and this repeats until a page has items or an error
     * arrives.
     */
    private fun getList() {
        isFetching = true
        ShareApi.fetchVoteList(nextEndpoint, object : VoteListResponse {
            override fun onSuccess(voteList: List<Share>, nextEndpoint: String) {
                this@ShareQueue2Fragment.nextEndpoint = nextEndpoint
                isFetching = false
                if (voteList.isEmpty()) {
                    getList()
                } else {
                    voteList.forEach {
                        // Only shares whose first media has been Processed are queued; the others
                        // are dropped from this page.
                        if (it.mediaList[0].processStatus == MediaProcessStatus.Processed) {
                            sharesPreloadQueue.add(it)
                        }
                    }
                    context?.runOnUiThread {
                        checkCardStack()
                    }
                }
            }

            override fun onError(error: ApiError) {
                // Cleared before the error is handled so that a later checkCardStack or retry can
                // fetch again.
                isFetching = false
                Utils.log(error)
                // NO_MORE_ITEM marks the end of the list. The notice appears here only if no card is
                // shown, otherwise checkCardStack shows it once the stack empties. Code 4 always
                // shows it.
                isEnd = (error.code == ApiErrorCode.NO_MORE_ITEM)
                if (isEnd && displayShareStack.isEmpty()) {
                    setNoMore()
                }
                if (error.code == 4) {
                    setNoMore()
                }
            }
        })
    }

    /**
     * The positive button, on the left, casts FLING_LEFT, and the negative button casts
     * FLING_RIGHT. Clicks are ignored while no card is shown.
     */
    private fun addVoteButtons() {
        votePositiveBtn =
            ShareQueueVoteButton(context!!, ShareQueueVoteButton.DIRECTION_LEFT)
        votePositiveBtn?.onClick {
            if (displayCardStack.isNotEmpty()) {
                onSwipe(FLING_LEFT)
            }
        }
        voteNegativeBtn =
            ShareQueueVoteButton(context!!, ShareQueueVoteButton.DIRECTION_RIGHT)
        voteNegativeBtn?.onClick {
            if (displayCardStack.isNotEmpty()) {
                onSwipe(FLING_RIGHT)
            }
        }
        // Inserting each button before rootView's last child keeps that child drawn above them;
        // the second insert lands after the first button.
        rootView?.addView(votePositiveBtn, rootView!!.childCount - 1)
        rootView?.addView(voteNegativeBtn, rootView!!.childCount - 1)
    }

    /**
     * Keeps up to three shares on display. It fetches again when fewer than five are preloaded and
     * no fetch is running or the list has ended. For example, with six preloaded and none shown,
     * no fetch starts, one share moves to the stack, and the reposted recheck repeats this until
     * three are shown.
     */
    private fun checkCardStack() {
        if (displayShareStack.size < 3) {
            if (sharesPreloadQueue.size < 5 && !isEnd && !isFetching)
                getList()

            if (sharesPreloadQueue.isNotEmpty()) {
                if (votePositiveBtn == null && voteNegativeBtn == null) {
                    context?.runOnUiThread {
                        addVoteButtons()
                    }
                }
                // The share is added to displayShareStack at once, but its card is built inside
                // addCard's runOnUiThread block, which then also calls moveCards.
                val share = sharesPreloadQueue.removeAt(sharesPreloadQueue.size - 1)
                displayShareStack.add(displayShareStack.size, share)
                addCard(share, displayShareStack.size)
                // After add card, recheck
                context?.runOnUiThread {
                    checkCardStack()
                }
            } else if (displayCardStack.isNotEmpty()) {
                // No share is left to add, so the cards that remain are laid out again to fill the
                // gap that the removed card left.
                moveCards()
            } else if (isEnd) {
                setNoMore()
            }
        }
    }

    /**
     * The stack position is i: 0 is the top card. The depth value |i-3| gives 3, 2 and 1 for
     * positions 0, 1 and 2. The top card is the widest, at the container width minus 32dp, is
     * shifted down 48dp and has a translationZ of 15 on Lollipop and later. Each lower card is
     * 16dp narrower and sits 16dp higher.
     */
    private fun moveCards() {
        displayCardStack.forEachIndexed { i, card ->
            card.updateCardStackIndex(i)
            val index = Math.abs(i - 3)
            val width = cardContainer.width - activity!!.dip(16) * 2 - activity!!.dip(16) * i // 3D room with 1st card
            card.animate()
                .translationY(activity!!.dip(16f * index).toFloat())
                .setDuration(200)
                .start()

            card.updateDimensions(
                width,
                index
            )
            // The listener is removed from every card and then attached to position 0 only, so
            // only the top card can be dragged.
            unmountGestureListener(card)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card.translationZ = (5.0 * index).toFloat()
            }
            if (i == 0) {
                mountGestureListener(card)
            }
        }
        votePositiveBtn?.bringToFront()
        voteNegativeBtn?.bringToFront()
        // Allows the next vote once the new top card has been laid out.
        canDismissCard = true
    }

    /**
     * The card starts at the narrowest width and takes the depth from getStackIndex. It goes in at
     * view index 0, so it is drawn behind the cards already shown, and the moveCards call then
     * resizes and places it.
     */
    private fun addCard(share: Share, index: Int) {
        context?.runOnUiThread {
            val cardView = ShareQueueDraggerCard(
                context!!,
                cardContainer.width - dip(16) * 2 - dip(16) * 3,
                share,
                getStackIndex(index)
            )
            cardView.tag = share.shareId
            cardContainer.addView(cardView, 0)
            displayCardStack.add(displayCardStack.size, cardView)
            moveCards()
        }
    }

    /**
     * Maps the new stack size to a depth: 1 gives 3, 2 gives 2 and 3 gives 1.
     */
    private fun getStackIndex(index: Int): Int {
        return 1 + Math.abs(index - 3)
    }

    private fun mountGestureListener(cardView: ShareQueueDraggerCard) {
        cardView.mountGestureListener(onDraggerTouchListener)
    }

    private fun unmountGestureListener(cardView: ShareQueueDraggerCard) {
        cardView.unmountGestureListener()
    }

    /**
     * Always votes on displayShareStack[0]. That matches cardView because only the top card
     * carries the touch listener and onSwipe passes displayCardStack[0]. The card fades, rotates
     * 45 degrees and slides half its width toward the vote side, and removeCard runs when that
     * animation ends.
     */
    private fun voteCard(cardView: ShareQueueDraggerCard, direction: Int, initPercentagePositive: Int) {
        if (canDismissCard && (direction == FLING_LEFT || direction == FLING_RIGHT)) {
            val cb = object : ShareVoteResponse {
                override fun onSuccess(share: Share) {
                    Utils.log(share)
                }
            }
            when (direction) {
                FLING_LEFT -> ShareApi.like(displayShareStack[0], false, cb)
                FLING_RIGHT -> ShareApi.dislike(displayShareStack[0], false, cb)
            }
            isCardSliding = true
            canDismissCard = false
            val xOffset = cardView.width / 2f
            cardView
                .animate()
                .alpha(0f)
                .rotationBy(if (direction == FLING_LEFT) -45f else 45f)
                .xBy(if (direction == FLING_LEFT) -xOffset else xOffset)
                .setDuration(200)
                .withEndAction {
                    isCardSliding = false
                    removeCard(cardView)
                }
            // The button colour rises from the drag percentage to 100 and then falls back to 0 in
            // the chained step of updateVoteBtnBackground.
            updateVoteBtnBackground(initPercentagePositive, 100, direction)
            // The flag is set back to false right after vibrating, so this branch vibrates on
            // every accepted vote.
            if (!isVibrated) {
                vibrateOnce()
                isVibrated = false
            }
        }
    }

    /**
     * Assumes cardView is the top card, since index 0 is removed from both lists; the recheck then
     * refills from the preload queue, lays out the rest or shows the notice.
     */
    private fun removeCard(cardView: ShareQueueDraggerCard) {
        val cardParent = cardView.parent as RelativeLayout
        cardParent.removeView(cardView)
        displayShareStack.removeAt(0)
        displayCardStack.removeAt(0)
        context?.runOnUiThread {
            checkCardStack()
        }
    }

    /**
     * Passes 0 as the starting percentage, so the button animation starts from 10 rather than from
     * a drag value.
     */
    private fun onSwipe(direction: Int) {
        voteCard(displayCardStack[0], direction, 0)
    }

    /**
     * Opens ShareDetailActivity with a one-item list holding only the top share, at position 0,
     * with display mode on.
     */
    private fun toggleShareDetails() {
        val shareAtPos = displayShareStack[0]
        AnkoInternals.internalStartActivity(
            activity!!,
            ShareDetailActivity::class.java,
            arrayOf(
                Pair(ShareDetailActivity.EXT_SHARE, listOf(shareAtPos)),
                Pair(ShareDetailActivity.EXT_POS, 0),
                Pair(ShareDetailActivity.EXT_TARGET_SHAREID, shareAtPos.shareId),
                Pair(ShareDetailActivity.EXT_DISPLAY_MODE, true)
            )
        )
    }

    /**
     * For a GIF the first tap starts playback, and a tap while it is playing opens the details.
     */
    private fun onDraggerClick() {
        val mediaAtPos = displayShareStack[0].mediaList[0]

        if (mediaAtPos.fileExt == MediaFileExt.GIF) {
            if (displayCardStack[0].isPlayingGIF)
                toggleShareDetails()
            else
                displayCardStack[0].toggleIfCanPlayGif()
        } else {
            toggleShareDetails()
        }
    }

    /**
     * A single listener object serves every top card in turn, so its fields carry over between
     * cards. draggerInitX and draggerInitY are captured only on the first ACTION_DOWN and then
     * reused as the resting spot for every later card.
     */
    private val onDraggerTouchListener = object : View.OnTouchListener {
        private lateinit var cardView: ShareQueueDraggerCard
        private var initCenterX: Float = 0f
        private var lastEventX: Float = 0f
        private var lastEventY: Float = 0f
        private var lastRotatePercentage: Int = 0
        private var isVibrated: Boolean = false
        private var touchDownMili: Long = 0
        // Longest press, in milliseconds, that still counts as a tap.
        private val TAP_THERESHOLD = 200
        private var draggerInitX: Float = -1f
        private var draggerInitY: Float = -1f
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            val _cardView = view as ShareQueueDraggerCard
            cardView = _cardView
            // The gesture detector sees each event first, so a qualifying fling votes without the
            // drag code running.
            if (gestureDetector!!.onTouchEvent(motionEvent)) {
                return true
            }
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchDownMili = System.currentTimeMillis()
                    lastRotatePercentage = 0
                    // remember the card's resting position on the first touch
                    if (draggerInitX == -1f && draggerInitY == -1f) {
                        draggerInitX = _cardView.x
                        draggerInitY = _cardView.y
                        initCenterX = draggerInitX + _cardView.width / 2
                    }
                    // The callback is told false on touch down and true once the finger moves.
                    callback.shouldPagerSwipe(false)
                    lastEventX = motionEvent.rawX
                    lastEventY = motionEvent.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    callback.shouldPagerSwipe(true)

                    val curX = motionEvent.rawX
                    val curY = motionEvent.rawY
                    val offsetX = curX - lastEventX
                    val offsetY = curY - lastEventY
                    val curCenterX = _cardView.x + offsetX + _cardView.width / 2
                    _cardView.x = _cardView.x + offsetX

                    // Example: a card 1080px wide at x 0 gives initCenterX 540 and maxDistance
                    // 30*1080/540 = 60. Dragging 216px right gives rotDistance 12, which is 20%,
                    // times 1.3 gives 26, below the threshold. Dragging 270px gives 15, which is
                    // 25%, times 1.3 gives 32, so release dislikes, and the negative button colour
                    // becomes 48.
                    val rotDistance = (HORIZONTAL_OSCILLATION * (curCenterX - initCenterX)) / initCenterX

                    val maxDistance = (HORIZONTAL_OSCILLATION * _cardView.width) / initCenterX
                    val currentFlingDirection = when {
                        rotDistance > 0 -> FLING_RIGHT
                        else -> FLING_LEFT
                    }
                    lastFlingDirection = currentFlingDirection
                    var nRotatePercentage = when (currentFlingDirection) {
                        FLING_LEFT -> ((Math.abs(rotDistance)) / maxDistance * 100).toInt()
                        FLING_RIGHT -> ((rotDistance) / maxDistance * 100).toInt()
                        else -> -1
                    } * 1.3
                    // Capped at 100 so that the button colour and the vote check stay in range
                    // however far the card is dragged.
                    nRotatePercentage = if (nRotatePercentage > 100f) 100.0 else nRotatePercentage
                    val nRotatePercentageInt = nRotatePercentage.toInt()
                    lastRotatePercentage = nRotatePercentageInt

                    // Above 3% the drag marks the card as sliding, which stops release from being
                    // read as a tap.
                    if (nRotatePercentageInt > 3) {
                        isCardSliding = true
                    }

                    when (currentFlingDirection) {
                        FLING_LEFT -> {
                            votePositiveBtn?.updateBackgroundColor(((nRotatePercentageInt * 1.5)).toInt())
                            voteNegativeBtn?.updateBackgroundColor(0)
                        }
                        FLING_RIGHT -> {
                            votePositiveBtn?.updateBackgroundColor(0)
                            voteNegativeBtn?.updateBackgroundColor(((nRotatePercentageInt * 1.5)).toInt())
                        }
                    }

                    // Vibrates once each time the drag crosses the threshold; falling back below
                    // it re-arms the vibration.
                    if (nRotatePercentageInt >= VOTE_CONFIRM_THRESHOLD && !isVibrated) {
                        vibrateOnce()
                        isVibrated = true
                    } else if (nRotatePercentageInt < VOTE_CONFIRM_THRESHOLD) {
                        isVibrated = false
                    }

                    _cardView.rotation = rotDistance
                    view.invalidate()
                    lastEventX = curX
                    lastEventY = curY
                }
                MotionEvent.ACTION_UP -> {
                    // A tap is a press of at most 200 ms with no sliding and at most 3% progress.
                    // A tap opens the card and also resets it, because the vote branch then fails.
                    val isDraggerFired = (System.currentTimeMillis() - touchDownMili <= TAP_THERESHOLD)
                            && !isCardSliding && lastRotatePercentage <= 3
                    touchDownMili = 0
                    isCardSliding = false
                    lastEventX = 0f
                    lastEventY = 0f
                    if (isDraggerFired)
                        onDraggerClick()
                    if (lastRotatePercentage >= VOTE_CONFIRM_THRESHOLD && !isDraggerFired) {
                        voteCard(_cardView, lastFlingDirection, lastRotatePercentage)
                    } else {
                        resetCard()
                    }
                    lastRotatePercentage = 0
                }
            }
            return true
        }

        // Animates x back to the stored resting x, rotation to 0 and alpha to 1 over 300 ms.
        // isCardSliding stays true until the animation ends, so a tap during the return is not
        // treated as a click.
        private fun resetCard() {
            isCardSliding = true
            val xSlide = PropertyValuesHolder.ofFloat("x", draggerInitX)
            val rotationSpin = PropertyValuesHolder.ofFloat("rotation", 0f)
            val alphaChange = PropertyValuesHolder.ofFloat("alpha", 1f)
            val animItems = ObjectAnimator.ofPropertyValuesHolder(cardView, xSlide, rotationSpin, alphaChange).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 300
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(p0: Animator?) {
                    }
                    override fun onAnimationRepeat(p0: Animator?) {
                    }
                    override fun onAnimationEnd(p0: Animator) {
                        isCardSliding = false
                    }
                    override fun onAnimationCancel(p0: Animator?) {
                    }
                })
            }
            updateVoteBtnBackground(lastRotatePercentage, 0, lastFlingDirection)
            animItems.start()
        }
    }


    /**
     * Animates the button colour on the side of direction from percentage to destVal; a start of 0
     * is raised to 10 so that the change is visible. When a run whose duration is not 100 ms ends,
     * it chains one 100 ms run from destVal to 0. For example, a vote at 32 goes 32 to 100 in 300
     * ms and then 100 to 0 in 100 ms.
     */
    private fun updateVoteBtnBackground(percentage: Int, destVal: Int, direction: Int, duration: Long = 300) {
        val alphaAnimation = ValueAnimator.ofInt(if (percentage == 0) 10 else percentage, destVal)
        alphaAnimation.interpolator = AccelerateDecelerateInterpolator()
        alphaAnimation.duration = duration
        alphaAnimation.addUpdateListener { valueAnimator ->
            when (direction) {
                FLING_LEFT -> {
                    votePositiveBtn?.updateBackgroundColor(valueAnimator.animatedValue as Int)
                    voteNegativeBtn?.updateBackgroundColor(0)
                }
                FLING_RIGHT -> {
                    votePositiveBtn?.updateBackgroundColor(0)
                    voteNegativeBtn?.updateBackgroundColor(valueAnimator.animatedValue as Int)
                }
            }
        }
        alphaAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                if (duration != 100L)
                    updateVoteBtnBackground(destVal, 0, direction, 100L)
            }
        })
        alphaAnimation.start()
    }

    /**
     * Vibrates for 50 ms, using VibrationEffect on API 26 and later and the older vibrate(long)
     * call below that.
     */
    private fun vibrateOnce() {
        with(context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrate(50)
            }
        }
    }

    /**
     * Only defers to the base class: the card lists, the preload queue and the companion callback
     * keep their contents.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
