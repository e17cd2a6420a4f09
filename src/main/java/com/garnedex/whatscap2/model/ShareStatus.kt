/*
 * Lifecycle states of a share; Share parcels them by ordinal position.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class ShareStatus {
    @SerializedName("active") Active,
    @SerializedName("waiting_process") WaitingProcess,
    @SerializedName("suspend") Suspend,
    @SerializedName("deleted") Deleted
}
