/*
 * Callback that receives the board parsed from a board-creation reply.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Board

interface CreateBoardResponse : ApiResponseBase {
    fun onSuccess(board: Board)
}
