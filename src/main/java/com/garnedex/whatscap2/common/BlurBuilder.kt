/*
 * The blur runs on a copy of the small bitmap's pixels in an IntArray. Each pass blurs every row
 * and then every column in place, and the result is a new ARGB_8888 bitmap, so the input is left
 * untouched.
 */
package com.garnedex.whatscap2.common

import android.content.Context
import android.graphics.Bitmap

/**
 * A strongly blurred, small copy of an image, for the background behind it: the image is scaled
 * down to at most 64 px a side and box-blurred three times (close to a gaussian blur).
 */
object BlurBuilder {
    private const val MAX_SIDE = 64
    private const val RADIUS = 3

    fun blur(context: Context, image: Bitmap): Bitmap {
        // Never above 1, so small images are not enlarged; e.g. 1280x720 gives 0.05 and 64x36.
        val scale = Math.min(1f, MAX_SIDE.toFloat() / Math.max(image.width, image.height))
        val width = Math.max(1, Math.round(image.width * scale))
        val height = Math.max(1, Math.round(image.height * scale))
        val small = Bitmap.createScaledBitmap(image, width, height, true)
        val pixels = IntArray(width * height)
        small.getPixels(pixels, 0, width, 0, 0, width, height)
        repeat(3) {
            // Rows step 1 and lie width apart; columns step width and lie 1 apart.
            boxBlur(pixels, width, height, 1, width)
            boxBlur(pixels, height, width, width, 1)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Averages each line of [pixels] over 2 * RADIUS + 1 neighbours, channel by channel. */
    private fun boxBlur(pixels: IntArray, length: Int, lines: Int, step: Int, lineStep: Int) {
        // Each line is copied first so the averages read this pass's input, not values already
        // written.
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[l * lineStep + i * step]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                // Clipped at the ends: at i = 0 only 4 pixels are averaged, and n counts them.
                for (j in Math.max(0, i - RADIUS)..Math.min(length - 1, i + RADIUS)) {
                    val c = line[j]
                    // ushr keeps the alpha byte from spreading its sign bit.
                    a += c ushr 24; r += c shr 16 and 0xFF; g += c shr 8 and 0xFF; b += c and 0xFF; n++
                }
                pixels[l * lineStep + i * step] = (a / n shl 24) or (r / n shl 16) or (g / n shl 8) or (b / n)
            }
        }
    }
}
