/*
 * Availability states of a media item, matched to JSON strings.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class MediaStatus {
    @SerializedName("active") Active,
    @SerializedName("suspend") Suspend,
    @SerializedName("waiting_approve") WaitingApprove
}
