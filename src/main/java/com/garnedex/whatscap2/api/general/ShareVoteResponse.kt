/*
 * Callback receiving the updated Share after a vote has been applied to it.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Share

interface ShareVoteResponse : ApiResponseBase{
    fun onSuccess(updatedShare:Share)
}
