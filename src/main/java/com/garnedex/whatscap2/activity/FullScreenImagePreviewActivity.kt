/*
 * Shows one media item full screen: onCreate takes a Share or Media parcel from the launching
 * intent, and feed loads its image through Fresco into photoDraweeView and attaches dismissFrame's
 * drag-to-dismiss listener. That listener shares backgroundDrawable, the black ColorDrawable
 * behind rootView, fading it as the frame scales and making it opaque again on cancel. Before
 * Android O the screen is locked to portrait.
 */
package com.garnedex.whatscap2.activity

import android.content.pm.ActivityInfo
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.ViewGroup

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.model.Media
import com.garnedex.whatscap2.model.MediaProcessStatus
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.ui.DismissFrameLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import kotlinx.android.synthetic.main.activity_fullscreen_image_preview.*

import org.jetbrains.anko.backgroundDrawable

class FullScreenImagePreviewActivity : AppCompatActivity() {
    private lateinit var backgroundDrawable: ColorDrawable
    private val ALPHA_MAX = 255

    lateinit var dismissFrameCallback: DismissFrameLayout.OnDismissListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_fullscreen_image_preview)

        val intent = intent
        val extras = intent.extras


        // A Share wins when both keys are present, and only its first media item is shown. If
        // neither key is present, nothing is loaded and no dismiss listener is attached.
        if (extras.containsKey(EXT_SHARE)) {
                val share = extras.getParcelable<Share>(EXT_SHARE)
                val media = share.mediaList[0] as Media
                feed(media)
        } else if (extras.containsKey(EXT_MEDIA)) {
                val media = extras.getParcelable(EXT_MEDIA) as Media
                feed(media)
        }


        // This is assigned after feed returns, which works because the listener set in feed reads
        // backgroundDrawable only when dismissFrame later invokes it.
        backgroundDrawable = ColorDrawable(resources.getColor(R.color.black))

        rootView.backgroundDrawable = backgroundDrawable

    }

    fun feed(media: Media){
        var externalUrl: String
        // Only Processed media use normalUrl, and every other status loads rawUrl.
        if (media.processStatus == MediaProcessStatus.Processed) {
            externalUrl = media.normalUrl
        }else{
            externalUrl = media.rawUrl
        }
        dismissFrame.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(externalUrl)).build()


        val ctrl = Fresco.newDraweeControllerBuilder()
        ctrl.setAutoPlayAnimations(true)


        // Passing the current controller lets Fresco reuse it for the new request instead of
        // discarding it.
        ctrl.setOldController(photoDraweeView.controller)

        // Resize the zoomable view to the loaded image and start animated images
        ctrl.setControllerListener(object : BaseControllerListener<ImageInfo>(){
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {


                super.onFinalImageSet(id, imageInfo, animatable)

                // The view can be gone or the image info absent by the time loading finishes, and
                // then no resize is attempted.
                if (imageInfo == null || photoDraweeView == null) {
                    return
                }
                photoDraweeView.update(imageInfo.width, imageInfo.height)
                animatable?.start()


            }

        })


        ctrl.setImageRequest(imageRequest)
        photoDraweeView.controller = ctrl.build()


        dismissFrameCallback = object : DismissFrameLayout.OnDismissListener {
            override fun onScale(scale: Float) {
                // The background fades in step with the drag. For example, at scale 0.4, v is 102
                // and the alpha becomes 255 - 102 = 153.
                val v = (scale * ALPHA_MAX).toInt()
                backgroundDrawable.alpha = ALPHA_MAX - v
            }

            override fun onDismiss() {
                // finishAfterTransition exists only from Lollipop, so older versions finish
                // without a transition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition()
                else
                    finish()
            }

            override fun onCancel() {
                // A cancelled drag restores a fully opaque background.
                backgroundDrawable.alpha = ALPHA_MAX
            }
        }

        dismissFrame.setOnDismissListener(dismissFrameCallback)
    }



    companion object {
        /**
         * These are the intent extra keys that onCreate checks, with EXT_SHARE checked first.
         */
        val EXT_SHARE = "share"
        val EXT_MEDIA = "media"
    }
}
