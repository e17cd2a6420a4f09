/*
 * Callback that gets the raw JSON reply, and whose handler may throw `JSONException`.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.google.gson.JsonObject
import org.json.JSONException

interface WhoAmIResponse : ApiResponseBase {
    @Throws(JSONException::class)
    fun onSuccess(resp: JsonObject)
}
