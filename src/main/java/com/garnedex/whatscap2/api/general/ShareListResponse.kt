/*
 * Callback receiving a list of shares together with an allAccessible flag.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Share

interface ShareListResponse : ApiResponseBase{
    fun onSuccess(allAccessible : Boolean, shares :List<Share>)
}
