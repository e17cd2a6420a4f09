/*
 * Callback with no payload, signalling only that a share report succeeded.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase

interface ReportShareResponse : ApiResponseBase{
    fun onSuccess()
}
