/*
 * Holds one board as Gson parses it from JSON, mapping snake_case keys such as no_of_share onto
 * properties, with the latest share nested as a full Share object.
 */
package com.garnedex.whatscap2.model

import com.google.gson.annotations.SerializedName

/**
 * The private fields leave only boardId, name, noOfShare and lastShare readable from outside.
 */
data class Board (
    @SerializedName("user_id")
    private val userId: Int,

    @SerializedName("board_id")
    val boardId: String = "",

    @SerializedName("name")
    val name: String,

    @SerializedName("last_share_id")
    private val lastShareId: Int,

    @SerializedName("no_of_share")
    val noOfShare: Int,

    @SerializedName("last_share")
    val lastShare: Share,

    @SerializedName("create_time")
    private val createTime: Int,

    @SerializedName("update_time")
    private val updateTime: Int
)
