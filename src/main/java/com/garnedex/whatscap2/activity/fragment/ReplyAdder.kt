/*
 * Acts as a UI-thread task that inserts one fetched reply's view into the reply list.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context
import com.garnedex.whatscap2.model.Comment

class ReplyAdder(
    private val comment: Comment,
    private val response: ReplyQueryResponse
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        // Inserting at `childCount - 1` keeps the list's last, non-reply child at the end; with
        // three children, the reply goes in at index 2.
        response.targetReplyListRoot.addView(
            response.fragment.craftReply(comment),
            response.targetReplyListRoot.childCount - 1
        )
    }
}
