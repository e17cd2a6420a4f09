package com.garnedex.whatscap2.api

/**
 * A failed request: the server's error code and message, or one of the client-side codes of
 * ApiErrorCode.
 */
data class ApiError(val code: Int, val message: String)
