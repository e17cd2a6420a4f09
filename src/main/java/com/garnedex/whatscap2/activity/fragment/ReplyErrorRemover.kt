/*
 * Acts as a UI-thread task that drops the reply list's last child when no more replies exist.
 */
package com.garnedex.whatscap2.activity.fragment

import android.content.Context

class ReplyErrorRemover(
    private val response: ReplyQueryResponse
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        response.targetReplyListRoot.removeViewAt(response.targetReplyListRoot.childCount - 1)
    }
}
