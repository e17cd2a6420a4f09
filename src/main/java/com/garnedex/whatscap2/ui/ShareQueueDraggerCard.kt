/*
 * Builds one card in a stack of shares, showing the first media item of a Share over a blurred
 * copy of itself, then an optional caption with tappable web links and an optional row of tag
 * chips. The card starts invisible. The owner calls updateDimensions to size it to its
 * RelativeLayout parent and fade it in, and calls updateCardStackIndex as the card moves through
 * the stack. When the card reaches index 0 and holds a GIF, stored preferences and the network
 * type decide between two outcomes: toggleIfCanPlayGif swaps in an autoplaying animation, or a
 * notice slides into the top-right corner. The owner attaches and removes touch handling through
 * the mount and unmount methods.
 */
package com.garnedex.whatscap2.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.preference.PreferenceManager
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.text.util.Linkify
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.activity.ShareListActivity
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaFileExt
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.Share
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Picasso

import me.saket.bettermovementmethod.BetterLinkMovementMethod

import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

/**
 * targetShare must have a Media as its first mediaList entry, because every path reads
 * mediaList[0] and casts it. baseWidth is both the starting width and the start value of the next
 * width animation.
 */
class ShareQueueDraggerCard(context: Context, private var baseWidth: Int, val targetShare: Share, private var stackIndex: Int) : CardView(context) {
    /**
     * Centres the card horizontally with wrap-content height, which assumes a RelativeLayout
     * parent; updateDimensions also casts parent to RelativeLayout.
     */
    private var rootLayoutParams = RelativeLayout.LayoutParams(baseWidth, RelativeLayout.LayoutParams.WRAP_CONTENT)
    private var voteImage: SimpleDraweeView? = null
    private var voteImageBlurrer: SimpleDraweeView? = null
    private var thumbnailContainer: RelativeLayout? = null
    private var globalGifIndicator: ImageView? = null
    private var globalThumbnailNoticeText: TextView? = null
    private var captionView: TextView? = null
    private var tagsView: LinearLayout? = null
    /**
     * Only toggleIfCanPlayGif sets this to true, and nothing in this class sets it back to false.
     */
    var isPlayingGIF: Boolean = false

    init {
        rootLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        layoutParams = rootLayoutParams
        // Starts fully transparent; updateDimensions fades the card in only while alpha is still
        // 0, so only its first call fades.
        alpha = 0f

        // Thumbnail Structure
        voteImage = SimpleDraweeView(context)
        // Height is set to the construction width, so the image area starts square; later width
        // changes leave this height alone, and only the height animation in updateDimensions
        // reduces it.
        voteImage?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, baseWidth)
        voteImage?.scaleType = ImageView.ScaleType.FIT_CENTER
        var wcThumbnailHierarchy = GenericDraweeHierarchyBuilder(resources)
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build()
        voteImage?.hierarchy = wcThumbnailHierarchy
        // resize(720, 0) with onlyScaleDown caps the width at 720 px and keeps the aspect ratio
        // without enlarging, so 1440x960 becomes 720x480 while 500x300 is left as is.
        Picasso
                .get()
                .load(getSuitableMediaUri(targetShare))
                .resize(720, 0)
                .onlyScaleDown()
                .into(voteImage)

        // Added to the container before voteImage, so it sits underneath and fills the areas that
        // FIT_CENTER leaves empty around the image.
        voteImageBlurrer = SimpleDraweeView(context)
        voteImageBlurrer?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        var wcBlurProcessor = wcBlurProcessor()
        // Always reads normalUrl, whatever the process status, and decodes down to 256x256 before
        // wcBlurProcessor runs, which keeps the postprocessing input small.
        var imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse((targetShare.mediaList[0] as Media).normalUrl))
                .setResizeOptions(ResizeOptions(256, 256))
                .setPostprocessor(wcBlurProcessor)
                .setLocalThumbnailPreviewsEnabled(true)
                .build()
        var blurrerController = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setOldController(voteImageBlurrer?.controller)
                .build()
        voteImageBlurrer?.controller = blurrerController
        thumbnailContainer = RelativeLayout(context)
        thumbnailContainer?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, baseWidth)
        thumbnailContainer?.addView(voteImageBlurrer)
        thumbnailContainer?.addView(voteImage)

        // The GIF badge is 32dp square, pinned top-right with a 4dp right margin;
        // updateThumbnailNotice slides its notice left by those same 36dp so the two do not
        // overlap.
        if ((targetShare.mediaList[0] as Media).fileExt == MediaFileExt.GIF) {
            // Gif indicator
            var gifIndicatorLayoutParams = RelativeLayout.LayoutParams(context.dip(32), context.dip(32))
            gifIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            gifIndicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            gifIndicatorLayoutParams.setMargins(0, 0, context.dip(4), 0)
            globalGifIndicator = ImageView(context)
            globalGifIndicator?.setImageDrawable(ResourcesCompat.getDrawable(context.resources, R.drawable.ic_gif, null))
            globalGifIndicator?.layoutParams = gifIndicatorLayoutParams

            thumbnailContainer?.addView(globalGifIndicator)
        }

        var cardContentContainer = LinearLayout(context)
        cardContentContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        cardContentContainer.orientation = LinearLayout.VERTICAL
        cardContentContainer.addView(thumbnailContainer)

        // Only non-empty captions get a view, so captionView stays null otherwise.
        if (targetShare.caption.length > 0) {
            // Caption
            captionView = TextView(context)
            captionView?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            captionView?.ellipsize = TextUtils.TruncateAt.END
            captionView?.maxLines = 2
            captionView?.setPadding(context.dip(16), context.dip(8), context.dip(16), context.dip(8))
            captionView?.setTextColor(Color.parseColor("#333333"))
            captionView?.textSize = 14f
            captionView?.text = targetShare.caption
            // Turns web URLs in the caption into links. The listener opens each link in a Custom
            // Tab with the orange toolbar and push animations, and returns true to report the
            // click as handled.
            val movementMethod = BetterLinkMovementMethod.linkify(Linkify.WEB_URLS, captionView)
            movementMethod.setOnLinkClickListener { textView, url ->
                var customTabsBuilder = CustomTabsIntent.Builder()
                customTabsBuilder.setToolbarColor(resources.getColor(R.color.wc_orange))
                customTabsBuilder.setStartAnimations(context, R.anim.push_left_in, R.anim.push_left_out)
                customTabsBuilder.setExitAnimations(context, R.anim.push_right_in, R.anim.push_right_out)
                customTabsBuilder.build().launchUrl(context, Uri.parse(url))
                true
            }
            captionView?.movementMethod = movementMethod
            cardContentContainer.addView(captionView)
        }

        // Tags
        if (!targetShare.tagList.isEmpty()) {
            tagsView = LinearLayout(context)
            tagsView?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            tagsView?.setPadding(context.dip(16), context.dip(8), context.dip(16), context.dip(16))
            tagsView?.orientation = LinearLayout.HORIZONTAL
            for (tag in targetShare.tagList) {
                var inflatedTagView = CardView.inflate(context, R.layout.tag, null)
                (inflatedTagView.findViewById<TextView>(R.id.tagName)).text = if (tag.name.length > 10) tag.name.substring(0, 9) + '…' else tag.name
                inflatedTagView.onClick {
                    // Passes the tag object itself as the EXT_TAG extra to ShareListActivity.
                    context.startActivity<ShareListActivity>(ShareListActivity.EXT_TAG to tag)
                }
                tagsView?.addView(inflatedTagView)
            }

            // The tag row goes inside a NonSwipableHorizontalScrollView with canScroll turned off.
            val tagsContainer = NonSwipableHorizontalScrollView(context)
            tagsContainer.canScroll = false
            tagsContainer.addView(tagsView)
            cardContentContainer.addView(tagsContainer)
        }

        addView(cardContentContainer)
    }

    /**
     * Records the new index, but only index 0 runs the GIF logic. With autoplay off, a notice is
     * shown. With autoplay on and wifi-only off, the GIF plays. With both on, it plays only on an
     * active wifi network. Both preferences default to false.
     */
    fun updateCardStackIndex(stackIndex: Int) {
        this.stackIndex = stackIndex
        if (this.stackIndex == 0) {
            if ((targetShare.mediaList[0] as Media).fileExt == MediaFileExt.GIF) {
                var doAutoPlay = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("setting_auto_play_gifs", false)
                if (doAutoPlay) {
                    var doPlayUnderWifiOnly = PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("setting_auto_play_gifs_under_wifi", false)
                    if (doPlayUnderWifiOnly) {
                        // activeNetworkInfo is null when there is no active connection; in that
                        // case nothing plays and no notice is shown.
                        var networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                        if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                            this.toggleIfCanPlayGif()
                        }
                    } else {
                        this.toggleIfCanPlayGif()
                    }
                } else {
                    this.updateThumbnailNotice("輕觸圖片播放")
                }
            }
        }
    }

    /**
     * Re-checks the GIF type, so calling it on any card is harmless: a non-GIF card is left
     * unchanged. For a GIF, it replaces voteImage's controller with an autoplaying one loaded from
     * rawUrl and updates the notice text.
     */
    fun toggleIfCanPlayGif() {
        if ((targetShare.mediaList[0] as Media).fileExt == MediaFileExt.GIF) {
            var gifImageRequest = ImageRequestBuilder
                    .newBuilderWithSource(getSuitableMediaUri(targetShare))
                    .build()
            var gifController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(gifImageRequest)
                    .setOldController(voteImage?.controller)
                    .setAutoPlayAnimations(true)
                    .build()
            voteImage?.controller = gifController
            this.updateThumbnailNotice("輕觸圖片查看更多")
            isPlayingGIF = true
        }
    }

    /**
     * A null text removes the notice view. Any other text creates the notice once, top-right with
     * a 9dp top margin, then reuses it on later calls.
     */
    private fun updateThumbnailNotice(text: String?) {
        if (text == null) {
            thumbnailContainer?.removeView(globalThumbnailNoticeText)
        } else {
            if (globalThumbnailNoticeText == null) {
                var thumbnailNoticeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                thumbnailNoticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                thumbnailNoticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                thumbnailNoticeLayoutParams.setMargins(0, context.dip(9), 0, 0)
                globalThumbnailNoticeText = TextView(context)
                globalThumbnailNoticeText?.setTextColor(Color.parseColor("#FFFFFF"))
                globalThumbnailNoticeText?.textSize = 11f
                globalThumbnailNoticeText?.layoutParams = thumbnailNoticeLayoutParams
                globalThumbnailNoticeText?.text = text
                globalThumbnailNoticeText?.alpha = 0f
                thumbnailContainer?.addView(globalThumbnailNoticeText)
            }

            globalThumbnailNoticeText?.text = text
            globalThumbnailNoticeText?.alpha = 0f
            globalThumbnailNoticeText?.translationX = 0f
            // Resets alpha and translationX before each animation so repeated calls always start
            // from the same place: a 200 ms fade-in while sliding 36dp left (32dp badge plus 4dp
            // margin).
            globalThumbnailNoticeText?.animate()?.alpha(1f)?.translationXBy(-(context.dip(32) + context.dip(4).toFloat()))?.setInterpolator(AccelerateDecelerateInterpolator())?.setDuration(200)?.start()
        }
    }

    /**
     * Animates the width from the previous baseWidth to viewWidth over 200 ms, and shrinks the
     * thumbnail when the card is taller than the space left in the parent.
     */
    fun updateDimensions(viewWidth: Int, caughtStacks: Int) {
        var sizeAnimator = ValueAnimator.ofInt(baseWidth, viewWidth)
        sizeAnimator.addUpdateListener { animator ->
            val cardLayoutParams = layoutParams
            cardLayoutParams.width = animator.animatedValue as Int
            layoutParams = cardLayoutParams
            requestLayout()
        }
        sizeAnimator.duration = 200
        // Space left is the parent height minus 50dp, 4dp and 16dp per caught stack; at density 1
        // with a 1000 px parent and 2 stacks, that is 1000-50-4-32 = 914.
        val maxHeight = (parent as RelativeLayout).height - context.dip(50) - context.dip(4) - context.dip(16 * caughtStacks)
        // Only the thumbnail shrinks, by the same amount as the card: a card 1000 px tall with a
        // 720 px thumbnail and maxHeight 914 ends with a 634 px thumbnail.
        if (height > maxHeight) {
            // Shrink the thumbnail by as much as the card has to shrink to fit
            val origHeight = height
            val origThumbnailHeight = thumbnailContainer?.height
            var cardHeightAnimator = ValueAnimator.ofInt(origHeight, maxHeight)
            cardHeightAnimator.addUpdateListener { animator ->
                var deltaHeight = origHeight - (animator.animatedValue as Int)
                var containerLayoutParams = thumbnailContainer?.layoutParams
                containerLayoutParams?.height = origThumbnailHeight!! - deltaHeight
                thumbnailContainer?.layoutParams = containerLayoutParams
                requestLayout()
            }
            cardHeightAnimator.duration = 200
            cardHeightAnimator.start()
        }
        // Updated at once rather than when the animation ends, so the next call animates from the
        // new width.
        baseWidth = viewWidth
        if (alpha == 0f) {
            animate().alpha(1f).setDuration(500).start()
        }
        sizeAnimator.start()
    }

    /**
     * A GIF always uses rawUrl. Other media use normalUrl once their processStatus is Processed,
     * and fall back to rawUrl before that.
     */
    private fun getSuitableMediaUri(share: Share): Uri {
        var targetMedia = share.mediaList[0] as Media
        var url = when {
            targetMedia.fileExt == MediaFileExt.GIF -> targetMedia.rawUrl
            targetMedia.processStatus == MediaProcessStatus.Processed -> targetMedia.normalUrl
            else -> targetMedia.rawUrl
        }
        return Uri.parse(url)
    }

    /**
     * The owner attaches the gesture listener to the whole card.
     */
    fun mountGestureListener(listener: OnTouchListener) {
        setOnTouchListener(listener)
    }

    /**
     * Clears the card's touch listener by setting it to null.
     */
    fun unmountGestureListener() {
        setOnTouchListener(null)
    }
}
