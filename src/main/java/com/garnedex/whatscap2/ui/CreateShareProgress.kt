/*
 * Shows a share overlay. setImage makes the overlay visible with a circular thumbnail and a
 * spinner. Calling success or error then fades the spinner area out over 300 ms, after which the
 * whole overlay fades out over 500 ms and is hidden. The two fades are chained through their end
 * listeners. The last step clears the success and error views so the overlay is ready for the next
 * setImage call.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.garnedex.whatscap2.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File

class CreateShareProgress(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    val inflater = LayoutInflater.from(context)
    /**
     * With attachToRoot true, inflate returns this layout itself, so hiding container hides the
     * whole widget.
     */
    val container = inflater.inflate(R.layout.create_share_progress, this, true)

    val loadingContainer = container.findViewById(R.id.loadingContainer) as RelativeLayout
    val shareIcon = container.findViewById(R.id.createShareIcon) as SimpleDraweeView
    val loading = container.findViewById(R.id.loading) as ProgressBar
    val successView = container.findViewById(R.id.successView) as SuccessView
    val errorView = container.findViewById(R.id.errorView) as ErrorView

    val containerFadeOut = AlphaAnimation(1f, 0f)
    val loadingFadeOut = AlphaAnimation(1f, 0f)

    private var isSuccess = false

    init {
        // Shifts the success view 5 pixels left and scales it to 90%. This is applied once, when
        // the widget is built.
        successView.translationX -= 5
        successView.scaleX = 0.9f
        successView.scaleY = 0.9f

        containerFadeOut.interpolator = AccelerateInterpolator()
        containerFadeOut.duration = 500
        containerFadeOut.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // Last step of the chain: hide the overlay, then clear both result views.
                container.visibility = View.GONE
                successView.clear()
                errorView.clear()
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })

        loadingFadeOut.interpolator = AccelerateInterpolator()
        loadingFadeOut.duration = 300
        loadingFadeOut.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                loadingContainer.visibility = View.GONE
                // The second fade starts only after the spinner area is gone, so the two fades run
                // one after the other.
                container.startAnimation(containerFadeOut)
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })

        // The overlay stays hidden until setImage is called.
        container.visibility = View.GONE
    }

    fun setSuccess(success: Boolean) {
        isSuccess = success
    }

    fun setImage(file: File) {

        // Every part is reset to visible, because a previous run left both the loading container
        // and the overlay GONE.
        container.visibility = View.VISIBLE
        loadingContainer.visibility = View.VISIBLE
        shareIcon.visibility = View.VISIBLE
        loading.visibility = View.VISIBLE

        val imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
        // Decodes the file at about 96x96 instead of full size.
        imageRequestBuilder.setResizeOptions(ResizeOptions(96, 96))
        val imageRequest = imageRequestBuilder.build()
        val rp = RoundingParams()
        rp.setRoundAsCircle(true)
        val frescoControllerBuilder = Fresco.newDraweeControllerBuilder()
        frescoControllerBuilder.setImageRequest(imageRequest)
        // Passing the old controller lets Fresco reuse it instead of building a new one on every
        // call.
        frescoControllerBuilder.setOldController(shareIcon.controller)
        val controller = frescoControllerBuilder.build()
        shareIcon.hierarchy.roundingParams = rp
        shareIcon.controller = controller
    }

    fun success() {
        isSuccess = true
        // Starts the fade chain. error starts the same chain; the two methods differ only in the
        // flag they set.
        loadingContainer.startAnimation(loadingFadeOut)
    }

    fun error() {
        isSuccess = false

        loadingContainer.startAnimation(loadingFadeOut)
    }
}
