/*
 * Success side of a request callback; onError comes from ApiResponseBase.
 */
package com.garnedex.whatscap2.api

import com.google.gson.JsonObject

/**
 * What WebClient calls back on the main thread: the answer's JSON object, or the error.
 */
interface ApiResponse : ApiResponseBase {
    fun onSuccess(resp: JsonObject)
}
