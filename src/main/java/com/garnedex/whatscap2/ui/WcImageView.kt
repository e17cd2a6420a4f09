/*
 * Shows one media item as a feed image with a blurred placeholder, an expand/collapse toggle and
 * an optional spoiler overlay. setMedia stores the item and calls drawUI. drawUI sizes the
 * container, decodes and blurs the base64 placeholder off the main thread, then loads the real
 * image with Picasso. invokeShowMore flips the item's isForceShowMore flag, resizes the image and,
 * when collapsing, scrolls an enclosing RecyclerView. setIsSpoiler hides the image behind a
 * Fresco-loaded thumbnail until the overlay is tapped; it reads _media, so setMedia must be called
 * first.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.animation.ResizeAnimation
import com.garnedex.whatscap2.common.BlurBuilder
import com.garnedex.whatscap2.core.Config
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.uiThread

class WcImageView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    interface SpoilerOverlayListener {
        fun onSpoilerClick()
    }

    /**
     * Written by both setProcessing and setIsProcessing; only setIsProcessing also changes the
     * indicator's visibility.
     */
    private var isProcessing = false

    val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Applied as the image background once Picasso finishes, replacing the blurred placeholder.
     */
    val whiteBg = Color.parseColor("#ffffff")
    // inflates the image view layout resource into this view
    val container: View = inflater.inflate(2131427429, this, true)
    val imageView: CropImageView = container.findViewById(R.id.image) as CropImageView
    val processingIndicator: TextView = container.findViewById(R.id.processingIndicator) as TextView
    val showMore: RelativeLayout = container.findViewById(R.id.showMore) as RelativeLayout
    val showMoreText: TextView = container.findViewById(R.id.showMoreText) as TextView

    /**
     * Assigned only in setIsSpoiler. The overlay click handler calls it unconditionally, which is
     * reachable only after setIsSpoiler because that is the one place the overlay becomes VISIBLE.
     */
    lateinit var spoilerClickCallback: SpoilerOverlayListener
    /**
     * While true, taps on the show-more bar are ignored, so a hidden spoiler cannot be expanded
     * before it is revealed.
     */
    var shouldOverlaySpoiler = false
    val spoilerOverlay: RelativeLayout = container.findViewById(R.id.shareSpoilerOverlay) as RelativeLayout
    val spoilerBlurrer: SimpleDraweeView = container.findViewById(R.id.shareSpoilerBlurrer) as SimpleDraweeView

    /**
     * Must be assigned through setMedia before drawUI, issueBlur or invokeShowMore run, since
     * reading an unassigned lateinit property throws.
     */
    lateinit var _media: Media

    init {
        showMore.onClick {
            if (!shouldOverlaySpoiler) {
                invokeShowMore()
            }
        }

        // Reveal sequence: clear the flag, fade the overlay out over 500 ms, restore the image at
        // once through deBlur, then notify the listener. The animation end sets the overlay to
        // GONE so it no longer takes layout space.
        spoilerOverlay.onClick {
            shouldOverlaySpoiler = false
            val fadeOut = AlphaAnimation(1f, 0f).apply {
                interpolator = AccelerateDecelerateInterpolator()
                duration = 500
            }
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {}

                override fun onAnimationRepeat(p0: Animation?) {}

                override fun onAnimationEnd(p0: Animation?) {
                    spoilerOverlay.visibility = View.GONE
                }
            })
            spoilerOverlay.startAnimation(fadeOut)
            deBlur()
            spoilerClickCallback.onSpoilerClick()
        }

        // Starts unblurred with the overlay hidden, so nothing is covered unless setIsSpoiler is
        // called.
        deBlur()
    }

    fun setProcessing(processing: Boolean) {
        isProcessing = processing
    }

    fun setIsSpoiler(callback: SpoilerOverlayListener) {
        spoilerClickCallback = callback
        shouldOverlaySpoiler = true
        spoilerOverlay.visibility = View.VISIBLE
        issueBlur()
    }

    fun setIsProcessing(processing: Boolean) {
        isProcessing = processing
        if (isProcessing)
            processingIndicator.visibility = View.VISIBLE
        else
            processingIndicator.visibility = View.GONE
    }

    fun setMedia(media: Media) {
        _media = media
        drawUI()
    }

    fun invokeShowMore() {
        if (_media != null) {
            // The flag is flipped before toHeight is read, so both branches size to the height
            // getHeightFitWidth reports after the toggle.
            _media.isForceShowMore = !_media.isForceShowMore

            val fromHeight = imageView.layoutParams.height
            val toHeight = _media.getHeightFitWidth(Config.ScreenWidth.toFloat()).toInt()

            if (_media.isForceShowMore) {
                showMoreText.text = "顯示較少"
                container.layoutParams.height = toHeight

                // The image animates from its current layout height to toHeight over 300 ms, while
                // the container jumps to toHeight at once.
                val exp = ResizeAnimation(imageView, toHeight, fromHeight)
                exp.duration = 300
                imageView.startAnimation(exp)

            } else {
                showMoreText.text = "顯示更多"

                // Collapsing is applied directly, without an animation.
                imageView.layoutParams.height = toHeight
                container.layoutParams.height = toHeight
                imageView.requestLayout()

                val p1 = imageView.parent
                val p2 = p1?.parent
                val p3 = p2?.parent?.parent

                // this.height still holds the pre-collapse size because requestLayout has not run
                // a layout pass yet. For example, a 1000 px row collapsing to 720 scrolls the list
                // by -280 to offset the removed height.
                if (null != p3 && p3 is RecyclerView) {
                    p3.scrollBy(0, -(this.height - imageView.layoutParams.height))
                }
            }
        }
    }

    /**
     * Clears the thumbnail drawable, hides the overlay without animation and shows the real image
     * again.
     */
    fun deBlur() {
        spoilerBlurrer.setImageDrawable(null)
        spoilerOverlay.visibility = View.INVISIBLE
        imageView.visibility = View.VISIBLE
    }

    fun issueBlur() {
        imageView.visibility = View.INVISIBLE
        spoilerBlurrer.requestLayout()

        val processor = wcBlurProcessor()

        // Decodes the normal URL downsampled toward 128x128 and passes it through the
        // postprocessor. The old controller is handed over so the drawee can reuse it.
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(_media.normalUrl))
                .setResizeOptions(ResizeOptions(128, 128))
                .setPostprocessor(processor)
                .setLocalThumbnailPreviewsEnabled(true)
                .build()

        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setOldController(spoilerBlurrer.controller)
                .build()
        spoilerBlurrer.controller = controller
    }

    fun drawUI() {
        val fitHeight = _media.getHeightFitWidth(Config.ScreenWidth.toFloat()).toInt()
        val needTrimHeight = _media.isNeedTrimHeight()
        // The container and the image both take the height returned for the screen width.
        val imageViewLP = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fitHeight)

        container.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fitHeight)
        imageView.layoutParams = imageViewLP
        imageView.scaleType = ImageView.ScaleType.MATRIX
        imageView.cropYCenterOffsetPct = 0f
        showMore.visibility = if (needTrimHeight) View.VISIBLE else View.GONE

        // Base64 and bitmap decoding run on a background thread; views are touched only inside
        // uiThread. Only processed media get a placeholder decoded; otherwise bitmap stays null
        // and no blurred background is set.
        doAsync {
            var bitmap: Bitmap? = null
            if (_media.processStatus == MediaProcessStatus.Processed) {
                val imgByte = Base64.decode(_media.placeholder, Base64.DEFAULT)
                bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.size).let {
                    if (needTrimHeight) { // crop to a square of the image width
                        Bitmap.createBitmap(it, 0, 0, it.width, it.width)
                    } else {
                        it
                    }
                }
            }

            uiThread {
                bitmap?.let {
                    imageView.background = BitmapDrawable(resources, BlurBuilder.blur(context, it))
                }

                // Processed media load normalUrl at full size. Other media load rawUrl resized to
                // a width of 720 with height kept in ratio, and only if wider. For example, a
                // 1440-wide raw image arrives 720 wide, while a 600-wide one stays 600.
                val popUrl = if (_media.processStatus == MediaProcessStatus.Processed) {
                    _media.normalUrl
                } else {
                    _media.rawUrl
                }

                when (_media.processStatus) {
                    MediaProcessStatus.Processed -> {
                        // Success and failure both swap the blurred placeholder for white, so the
                        // placeholder never outlives the load attempt.
                        Picasso.get().load(popUrl).apply {
                            noFade()
                        }.into(imageView, object : Callback {
                            override fun onSuccess() {
                                imageView.backgroundColor = whiteBg
                            }

                            override fun onError(exception: Exception?) {
                                imageView.backgroundColor = whiteBg
                            }
                        })
                    }
                    else -> {
                        Picasso.get().load(popUrl).apply {
                            resize(720, 0)
                            onlyScaleDown()
                            noFade()
                        }.into(imageView, object : Callback {
                            override fun onSuccess() {
                                imageView.backgroundColor = whiteBg
                            }

                            override fun onError(exception: Exception?) {
                                imageView.backgroundColor = whiteBg
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Returns the current bitmap, or null when the image has no drawable. The cast assumes a
     * BitmapDrawable and throws for any other drawable type.
     */
    fun requestBitmap(): Bitmap? {
        return imageView.drawable?.let {
            (it as BitmapDrawable).bitmap
        }
    }
}
