package com.garnedex.whatscap2.api

/**
 * Codes of ApiError. The server sends its own code in an error answer ({"code": n, "message": ...});
 * the negative codes are made on this side.
 */
object ApiErrorCode {
    /** Past the last page of a list. */
    const val NO_MORE_ITEM = 100

    /** No answer: no connection, refused, timed out or cut off. */
    const val NETWORK_ERROR = -1

    /** An answer that is not a JSON object. An error answer without a code keeps its HTTP status. */
    const val BAD_RESPONSE = -2
}
