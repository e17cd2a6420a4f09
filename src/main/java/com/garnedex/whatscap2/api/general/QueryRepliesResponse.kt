/*
 * Callback receiving the list of reply comments from a replies query.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Comment

interface QueryRepliesResponse : ApiResponseBase{
    fun onSuccess(replies:List<Comment>)
}
