/*
 * Callback receiving the Share object that results from creating a share.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Share

interface ShareCreateResponse : ApiResponseBase{

    fun onSuccess(share :Share)
}
