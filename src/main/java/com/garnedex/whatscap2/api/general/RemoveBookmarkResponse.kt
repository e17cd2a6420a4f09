/*
 * Payload-free callback that both MeApi bookmark removal methods call on any successful reply.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase

interface RemoveBookmarkResponse : ApiResponseBase{
    fun onSuccess()
}
