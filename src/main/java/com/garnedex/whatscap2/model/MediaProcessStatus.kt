/*
 * Processing stages of a media item, each matched to a JSON string.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class MediaProcessStatus {
    @SerializedName("error") Error,
    @SerializedName("waiting") Waiting,
    @SerializedName("assigned") Assigned,
    @SerializedName("processed") Processed
}
