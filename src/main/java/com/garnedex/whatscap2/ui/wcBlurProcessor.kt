package com.garnedex.whatscap2.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory
import com.facebook.imagepipeline.nativecode.NativeBlurFilter
import com.facebook.imagepipeline.request.BasePostprocessor

/**
 * Fresco postprocessor that returns a blurred copy of the source at a quarter of its size.
 */
class wcBlurProcessor : BasePostprocessor() {

    /**
     * Factor by which the source is downscaled before blurring.
     */
    private val SCALE_RATIO = 4

    /**
     * The number of times that the blur filter is called. The higher, the more blurry.
     */
    private val BLUR_ITERATIONS = 3

    /**
     * The radius of the blur filter.
     */
    private val BLUR_RADIUS = 25

    private val mPaint = Paint()


    override fun process(source: Bitmap, bitmapFactory: PlatformBitmapFactory): CloseableReference<Bitmap> {
        // return a downscaled, blurred copy of the source image
        var bitmapRef: CloseableReference<Bitmap>? = null
        try {
            // create a temp bitmap
            bitmapRef = bitmapFactory.createBitmap(source.width / SCALE_RATIO,
                    source.height / SCALE_RATIO) // container for the final blurred bitmap
            val blurredBitmap = bitmapRef!!.get() // read the Bitmap

            // draw a scaled version of the source image to the temp bitmap
            Canvas(blurredBitmap)
                    .drawBitmap(source, null, Rect(0, 0, blurredBitmap.width,
                            blurredBitmap.height), mPaint)

            // blur the bitmap multiple times for better blur
            NativeBlurFilter.iterativeBoxBlur(blurredBitmap, BLUR_ITERATIONS, BLUR_RADIUS / SCALE_RATIO)

            // The caller gets its own clone; the finally block closes only the local reference,
            // and on an exception it frees the bitmap.
            return CloseableReference.cloneOrNull(bitmapRef)!!
        } finally {
            CloseableReference.closeSafely(bitmapRef)
        }
    }
}
