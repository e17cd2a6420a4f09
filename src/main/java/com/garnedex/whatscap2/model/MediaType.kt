/*
 * Whether a media item is an image or video.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class MediaType {
    @SerializedName("image") Image,
    @SerializedName("video") Video
}
