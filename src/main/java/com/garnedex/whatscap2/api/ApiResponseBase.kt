/*
 * ApiResponse extends it and adds onSuccess.
 */
package com.garnedex.whatscap2.api

/**
 * Parent of every api callback. Errors are ignored unless a callback overrides onError.
 */
interface ApiResponseBase {
    fun onError(error: ApiError) {}
}
