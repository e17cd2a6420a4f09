/*
 * Binds one image file to a picker grid cell. feed stores the file, has the Fresco pipeline decode
 * it as a square thumbnail of exactPixel pixels, and shows a GIF marker when the extension
 * matches. Taps on the thumbnail go to the callback together with the cell position.
 */
package com.garnedex.whatscap2.activity.adapter.view_holder

import android.content.Context
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.inflate
import com.garnedex.whatscap2.model.wcImageFile
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import org.jetbrains.anko.sdk25.coroutines.onClick

class wcImagePickerGridItemViewHolder(
    parent: ViewGroup,
    resId: Int,
    context: Context,
    private val exactPixel: Int,
    val callback: PickerGridItemOnClickListener
) : RecyclerView.ViewHolder(parent.inflate(resId)) {

    interface PickerGridItemOnClickListener {
        fun onClick(image: wcImageFile, position: Int)
    }

    lateinit var image: wcImageFile

    /**
     * This runs on every bind. It must run before any tap, because the click handler reads the
     * lateinit image. Each call replaces the click handler, so a tap reports the position from the
     * latest bind.
     */
    fun feed(imageFile: wcImageFile, position: Int) {
        val thumbnailImageView = itemView.findViewById(R.id.thumbnailImage) as SimpleDraweeView
        val gifIndicator = itemView.findViewById(R.id.pickerGridItemGifIndicator) as ImageView

        image = imageFile

        val imageRequest = ImageRequestBuilder
            .newBuilderWithSource(Uri.parse("file://" + imageFile.imgPath))
            .setResizeOptions(ResizeOptions(exactPixel, exactPixel))
            .setLocalThumbnailPreviewsEnabled(true).build()

        // Passing the old controller lets a recycled view reuse it instead of building new state.
        val draweeController = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setOldController(thumbnailImageView.controller)
            .build()
        thumbnailImageView.controller = draweeController

        // Setting GONE otherwise stops a recycled cell from keeping the marker of an earlier GIF.
        gifIndicator.visibility = if( imageFile.imgExtension == wcImageFile.EXT_GIF ) View.VISIBLE else View.GONE

        thumbnailImageView.onClick {
            callback.onClick(image, position)
        }
    }
}
