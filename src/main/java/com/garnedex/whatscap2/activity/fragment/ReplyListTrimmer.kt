package com.garnedex.whatscap2.activity.fragment

import android.content.Context

class ReplyListTrimmer(
    private val response: ReplyQueryResponse
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // the last child is not a reply, so it is left out of the count
        if (response.targetReplyListRoot.childCount - 1 == response.commentObj.noOfReply)
            response.targetReplyListRoot.removeViewAt(response.targetReplyListRoot.childCount - 1)
    }
}
