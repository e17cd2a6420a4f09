/*
 * Handles the result of a replies query: it stores each fetched reply on the parent comment, then
 * queues UI tasks that add reply views and later tidy the trailing list item.
 */
package com.garnedex.whatscap2.activity.fragment

import android.widget.LinearLayout
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiErrorCode
import com.garnedex.whatscap2.api.general.QueryRepliesResponse
import com.garnedex.whatscap2.model.Comment
import org.jetbrains.anko.runOnUiThread

class ReplyQueryResponse(
    val fragment: ShareDetailFragment,
    val commentObj: Comment,
    val targetReplyListRoot: LinearLayout
) : QueryRepliesResponse {
    override fun onSuccess(commentReplyList: List<Comment>) {
        // Each reply is stored even if the context is null, which happens when the fragment is
        // detached; in that case its view is simply not added.
        commentReplyList.forEach {
            commentObj.repliesFactory.appendComment(it)
            fragment.context?.runOnUiThread(ReplyAdder(it, this@ReplyQueryResponse))
        }
        // This task is queued after every ReplyAdder, so it counts the new replies; with noOfReply
        // 3 and four children, it removes the last one.
        fragment.context?.runOnUiThread(ReplyListTrimmer(this@ReplyQueryResponse))
    }

    override fun onError(error: ApiError) {
        // Errors with any other code leave the list unchanged.
        if (error.code == ApiErrorCode.NO_MORE_ITEM) {
            fragment.context?.runOnUiThread(ReplyErrorRemover(this@ReplyQueryResponse))
        }
    }
}
