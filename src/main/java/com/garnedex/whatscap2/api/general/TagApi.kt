/*
 * Runs a tag search by sending the query and count (default 10) as GET parameters. It decodes the
 * reply's "item_data" array into `Tag` objects through `MyGson` and hands them to the caller.
 * Failures go straight to `onError`.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiResponse
import com.garnedex.whatscap2.api.WebClient
import com.garnedex.whatscap2.model.MyGson
import com.garnedex.whatscap2.model.Tag
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call

object TagApi {

    fun search(query: String, count: Int = 10, response: TagSearchResponse?): Call = WebClient.get("/tag/search", linkedMapOf("q" to query, "count" to count), object : ApiResponse {
        override fun onSuccess(resp: JsonObject) {
            // Stays empty when the reply has no "item_data".
            var tags: List<Tag> = emptyList()

            resp["q"]?.asString

            if (resp.has("item_data")) {
                val types = object : TypeToken<List<Tag>>() {}.type
                tags = MyGson.fromJson(resp.getAsJsonArray("item_data"), types)
            }

            // The caller's own `query` argument is passed back, so results can be matched to the
            // request that produced them.
            response?.onSuccess(query, tags)
        }

        override fun onError(error: ApiError) {
            response?.onError(error)
        }
    })
}
