/*
 * Callback receiving a list of Comment objects, passed under the parameter name reactions.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Comment

interface QueryCommentsResponse : ApiResponseBase {
    fun onSuccess(reactions: List<Comment>)
}
