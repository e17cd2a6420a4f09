/*
 * Callback that receives the board returned after a share is added to it.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiResponseBase
import com.garnedex.whatscap2.model.Board

interface AddBoardResponse : ApiResponseBase {
    fun onSuccess(board: Board)
}
