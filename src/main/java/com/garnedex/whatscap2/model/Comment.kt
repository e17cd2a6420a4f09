/*
 * Holds one comment on a share as Gson parses it, including its author, optional media and a reply
 * list whose entries are Comment objects of the same shape.
 */
package com.garnedex.whatscap2.model

import com.garnedex.whatscap2.common.ShareDetailCommentFactory
import com.google.gson.annotations.SerializedName

data class Comment(
    @SerializedName("comment_id")
    val commentId: String,

    @SerializedName("share_id")
    val shareId: Int,

    @SerializedName("no_of_reply")
    val noOfReply: Int,

    @SerializedName("like_count")
    private val likeCount: Int,

    @SerializedName("max_reply_like_count")
    private val maxReplyLikeCount: Int,

    @SerializedName("most_like_reply_id")
    private val mostLikeReplyCount: String?,

    @SerializedName("msg")
    val msg: String,

    @SerializedName("status")
    private val status: CommentStatus,

    @SerializedName("create_time")
    val createTime: Long,

    @SerializedName("last_reply_time")
    private val lastReplyTime: Long,

    @SerializedName("updateTime")
    private val updateTime: Long,

    @SerializedName("media")
    val media: Media?,

    @SerializedName("user")
    val user: User,

    @SerializedName("reply_list")
    val replyList: List<Comment>,

    var repliesFactory: ShareDetailCommentFactory
)
