/*
 * Callback receiving the user's boards plus a second list, which is null when the server omits it.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Board

interface BoardListResponse : ApiResponseBase {
    fun onSuccess(boards: List<Board>, shareInBoards: List<Board>?)
}
