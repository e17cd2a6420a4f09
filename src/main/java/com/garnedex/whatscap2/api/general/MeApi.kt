/*
 * Wraps the server's /me endpoints by sending each request through WebClient as a GET or POST with
 * an anonymous ApiResponse. That ApiResponse forwards errors unchanged to the caller's callback
 * and, on success, reads a named field from the JSON reply. Where needed, Gson parses that field
 * into Board objects before it is handed on. The object keeps no state between calls, so the
 * methods may be called in any order. Several success handlers call back only when their expected
 * key is present, so a reply without that key reaches neither onSuccess nor onError on the
 * caller's side.
 */
package com.garnedex.whatscap2.api.general

import android.annotation.SuppressLint
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiResponse
import com.garnedex.whatscap2.api.WebClient
import com.garnedex.whatscap2.model.Board
import com.garnedex.whatscap2.model.Share
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call

@SuppressLint(
    "StaticFieldLeak"
)
object MeApi {


    /**
     * Get my boards
     * @param query query options
     * @param response on finished callback
     */
    fun boards(
        query: Map<String, Any?>,
        response: BoardListResponse?
    ): Call {
        // The query map is passed on as the request options. The okhttp Call from WebClient is
        // returned so the caller can hold on to it, for example to cancel it.
        return WebClient.get("/me/boards", query, object : ApiResponse {

            override fun onError(error: ApiError) {
                response?.onError(error)
            }

            override fun onSuccess(resp: JsonObject) {
                val defaultBoards = emptyList<Board>()
                // A reply without board_list never reaches the callback. With it, the presence of
                // share_in_boards decides whether the second argument is a parsed list or null.
                if (resp.has("board_list")) {
                    // TypeToken keeps the generic List<Board> type at runtime, so Gson builds
                    // Board elements rather than untyped maps.
                    val boards =
                        Gson().fromJson<List<Board>>(
                            resp.getAsJsonArray("board_list"),
                            object : TypeToken<List<Board>>() {}.type
                        )
                    if (resp.has("share_in_boards")) {
                        response?.onSuccess(
                            boards,
                            Gson().fromJson<List<Board>>(
                                resp.getAsJsonArray("share_in_boards"),
                                object : TypeToken<List<Board>>() {}.type
                            )
                        )
                    } else {
                        response?.onSuccess(boards, null)
                    }

                }

            }


        })
    }

    fun boardAddShare(
        target_board: Board,
        share: Share,
        response: AddBoardResponse?
    ): Call {
        // The board id goes into the path and the share id into the options, e.g. board 7 and
        // share 42 give /me/board/7/add-share with share_id=42.
        return WebClient.get(
            "/me/board/${target_board.boardId}/add-share",
            linkedMapOf(
                Pair("share_id", share.shareId)
            ),
            object : ApiResponse {

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }

                // Only a reply carrying a board object triggers onSuccess, and the Board passed on
                // is freshly parsed from that reply, not target_board.
                override fun onSuccess(resp: JsonObject) {
                    if (resp.has("board")) {
                        response?.onSuccess(
                            Gson().fromJson(
                                resp.getAsJsonObject("board"), Board::class.java
                            )
                        )
                    }
                }


            })
    }

    /**
     * Posts the title under name with no query options. The callback here is non-null, unlike the
     * nullable ones in boards and boardAddShare.
     */
    fun createBoard(boardTitle: String, callback: CreateBoardResponse) =
        WebClient.post(
            "/me/board/create", options = null, linkedMapOf(
                Pair("name", boardTitle)
            ), object : ApiResponse {

                override fun onError(error: ApiError) {
                    callback.onError(error)
                }

                override fun onSuccess(resp: JsonObject) {
                    if (resp.has("board")) {
                        val responseBoard =
                            Gson().fromJson(resp.getAsJsonObject("board"), Board::class.java)
                        callback.onSuccess(responseBoard)


                    }
                }

            }
        )

    /**
     * boardIds is sent as a single board_ids string that the caller forms. Success requires only
     * that the removed key exists; its value is never read.
     */
    fun removeMultipleBoards(boardIds: String, callback: RemoveBoardResponse) = WebClient.get(
        url = "/me/board/remove", options = linkedMapOf(Pair("board_ids", boardIds)),
        response = object : ApiResponse {
            override fun onError(error: ApiError) {
                callback.onError(error)
            }

            override fun onSuccess(resp: JsonObject) {
                if (resp.has("removed")) {
                    callback.onSuccess()
                }
            }

        }
    )

    fun removeBookmark(boardId: String, shareId: String, callback: RemoveBookmarkResponse) =
        WebClient.get("/me/board/$boardId/remove-share",
            options = linkedMapOf(Pair("share_id", shareId)),
            response = object : ApiResponse {
                override fun onError(error: ApiError) {
                    callback.onError(error)
                }

                // Any successful reply calls onSuccess without looking at the body, unlike the
                // board methods above.
                override fun onSuccess(resp: JsonObject) {
                    callback.onSuccess()
                }

            })

    /**
     * Uses the same remove-share path as removeBookmark but sends the single string under
     * share_ids instead of share_id.
     */
    fun removeMultipleBookmarks(boardId: String, shareIds: String, callback: RemoveBookmarkResponse) =
        WebClient.get("/me/board/$boardId/remove-share",
            options = linkedMapOf(Pair("share_ids", shareIds)),
            response = object : ApiResponse {
                override fun onError(error: ApiError) {
                    callback.onError(error)
                }

                override fun onSuccess(resp: JsonObject) {
                    callback.onSuccess()
                }

            })

    /**
     * GET /me with default options. The me object is handed over as a raw JsonObject without
     * parsing, and a reply lacking me produces no callback.
     */
    fun whoAmI(callback: WhoAmIResponse) = WebClient.get("/me", response = object :
        ApiResponse {
        override fun onError(error: ApiError) {
            callback.onError(error)
        }

        override fun onSuccess(resp: JsonObject) {
            if (resp.has("me")) {
                callback.onSuccess(resp.getAsJsonObject("me")!!)
            }
        }

    })


}
