/*
 * Callback that receives a list of shares along with a result key string.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Share

interface VoteListResponse : ApiResponseBase {
    fun onSuccess(resultList: List<Share>, resultKey: String)
}
