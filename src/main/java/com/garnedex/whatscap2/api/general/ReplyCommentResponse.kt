/*
 * Callback receiving a single Comment as the result of a comment reply.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Comment

interface ReplyCommentResponse : ApiResponseBase{
    fun onSuccess(comment: Comment)
}
