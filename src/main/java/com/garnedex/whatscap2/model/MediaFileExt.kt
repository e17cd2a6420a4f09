/*
 * Image formats, each matched to a MIME type string in JSON.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class MediaFileExt {
    @SerializedName("image/jpeg") JPEG,
    @SerializedName("image/png") PNG,
    @SerializedName("image/gif") GIF
}
