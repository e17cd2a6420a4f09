package com.garnedex.whatscap2.api

/**
 * A failed request: the server's error code and message, or one of the client-side codes of
 * ApiErrorCode.
 */
class ApiError(val code: Int, val message: String) {
    override fun toString() = "ApiError(code=$code, message=$message)"
}
