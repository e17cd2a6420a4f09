/*
 * Lists the states a comment can have, each bound by Gson to its lowercase JSON string.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

enum class CommentStatus {
    @SerializedName("active")
    Active,
    @SerializedName("suspend")
    Suspend,
    @SerializedName("deleted")
    Deleted
}
