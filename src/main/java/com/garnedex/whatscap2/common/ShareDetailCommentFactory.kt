/*
 * Collects the replies of one comment in the order they are appended and splits them at
 * REPLY_FEATURED_THRESHOLD. isShowingFeatured and currentReplyPage are plain fields that callers
 * read and set.
 */
package com.garnedex.whatscap2.common

import com.garnedex.whatscap2.model.Comment

/**
 * The replies of one comment in the detail screen. The first REPLY_FEATURED_THRESHOLD of them are
 * featured (shown under the comment at once); the rest wait behind "load more", and further pages
 * are fetched from currentReplyPage + 1 on (the comment brings page 1 along).
 */
class ShareDetailCommentFactory {
    val REPLY_FEATURED_THRESHOLD = 3
    var isShowingFeatured = false
    var currentReplyPage = 1
    private val replies = ArrayList<Comment>()

    fun appendComment(c: Comment) {
        replies.add(c)
    }

    /**
     * With five replies, the first three are featured and filterFeatured gives the last two. With
     * two replies, both are featured and the rest is empty.
     */
    fun extractFeaturedReply(): List<Comment> = replies.take(REPLY_FEATURED_THRESHOLD)

    /** The replies that are not featured. */
    fun filterFeatured(): List<Comment> = replies.drop(REPLY_FEATURED_THRESHOLD)
}
