/*
 * Callback with no payload, called by MeApi.removeMultipleBoards once removed is present.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase

interface RemoveBoardResponse : ApiResponseBase{
    fun onSuccess()

}
