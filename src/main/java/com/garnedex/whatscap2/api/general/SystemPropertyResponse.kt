/*
 * Callback that receives the parsed system property map on success.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase

interface SystemPropertyResponse : ApiResponseBase {
    fun onSuccess(property: HashMap<String, Any>)
}
