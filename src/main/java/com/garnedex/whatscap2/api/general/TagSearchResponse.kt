/*
 * Callback that receives the searched query together with its matching tags.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Tag

interface TagSearchResponse : ApiResponseBase {
    fun onSuccess(query: String, tags: List<Tag>)
}
