/*
 * A Picasso transformation that crops an image to its centered square and redraws it with rounded
 * corners through a bitmap shader. The constructor value divides the square's side to give the
 * corner radius rather than being the radius itself. Intermediate bitmaps are recycled so that
 * only the returned bitmap remains.
 */
package com.garnedex.whatscap2.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

import com.squareup.picasso.Transformation

class RoundedCornerTransform(private var radius: Float = 14f) : Transformation {
    override fun transform(source: Bitmap?): Bitmap {
        val size = Math.min(source!!.width, source.height)

        // A 400x300 source gives size 300, x 50 and y 0, cutting 50 pixels from each side.
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2

        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // The source is recycled only when cropping produced a new bitmap. Picasso expects this
        // when a transformation returns a different bitmap.
        if (squaredBitmap != source) {
            source.recycle()
        }

        val bitmap = Bitmap.createBitmap(size, size, source.config)

        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader = BitmapShader(squaredBitmap,
            Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true

        // A 280-pixel square with the default 14 gives a corner radius of 20.
        val r = size / radius
        canvas.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), r, r, paint)

        squaredBitmap.recycle()
        return bitmap
    }

    override fun key(): String {
        // The key is constant, so every instance reports the same key whatever its radius.
        return "rounded_corners"
    }
}
