/*
 * Wraps the share endpoints: creating shares, paging share and vote lists, liking or disliking,
 * replying to shares and comments, paging comments and replies, and reporting. Each method builds
 * a path plus query or form maps, passes them to WebClient.get or WebClient.post with an anonymous
 * ApiResponse, and returns the resulting Call. On success the JSON is parsed with MyGson into
 * Share or Comment models and handed to the caller's callback. Errors are forwarded unchanged.
 * Where the callback parameter is nullable and null is passed, results are dropped.
 */
package com.garnedex.whatscap2.api.general

import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.ApiResponse
import com.garnedex.whatscap2.api.WebClient
import com.garnedex.whatscap2.model.Comment
import com.garnedex.whatscap2.model.Share
import com.garnedex.whatscap2.model.wcCommentAttachment
import com.garnedex.whatscap2.model.wcImageFileAttachment
import com.garnedex.whatscap2.model.wcShareImageAttachment
import com.garnedex.whatscap2.model.MyGson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import okhttp3.Call

object ShareApi {

    /**
     * Caption and tags are sent only when non-empty. Tags go as one JSON string rather than
     * repeated fields. The file paths travel separately in the trailing map, so an empty files
     * list still sends an "images" entry.
     */
    fun createShare(
        files: List<String>,
        caption: String?,
        tags: List<String>?,
        response: ShareCreateResponse?
    ): Call {
        // The LinkedHashMap keeps insertion order, so caption is always placed before tags in the
        // form.
        val form = LinkedHashMap<String, Any>()
        if (!caption.isNullOrEmpty()) {
            form["caption"] = caption
        }
        if (!tags.isNullOrEmpty()) {
            form["tags"] = MyGson.toJson(tags)
        }

        return WebClient.post(
            "/share/create",
            null,
            form,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    // The whole response object is parsed as the Share, unlike like and dislike,
                    // which read a nested "share" object.
                    val share = MyGson.fromJson<Share>(resp, Share::class.java)

                    response?.onSuccess(share)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            },
            // 이미지 파일 경로 목록은 images 필드로 전달한다.
            linkedMapOf("images" to files)
        )
    }

    /**
     * Writes its page size into the caller's own query map, so that map keeps "count" after the
     * call. An existing non-null count, even 0, is left alone. A missing key or a stored null
     * becomes 30, because the elvis operator treats both alike.
     */
    fun fetchList(
        url: String,
        query: LinkedHashMap<String, Any?>,
        response: ShareListResponse?
    ): Call {
        query["count"] = query["count"] ?: 30

        return WebClient.get(
            url,
            query,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    var shares: List<Share> = listOf()
                    // If the response has no is_pagination field, the result counts as paginated
                    // (true).
                    val isPagination = resp.get("is_pagination")?.asBoolean ?: true

                    // Without an "items" array the callback still succeeds, with the empty list
                    // set above.
                    if (resp.has("items")) {
                        shares = MyGson.fromJson<List<Share>>(
                            resp.getAsJsonArray("items"),
                            object : TypeToken<List<Share>>() {}.type
                        )
                    }

                    response?.onSuccess(isPagination, shares)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            }
        )
    }

    /**
     * A null url requests the first page from "/share/vote-list". To get later pages, the caller
     * passes back the nextUrl from the previous callback as the full path, with no extra query.
     */
    fun fetchVoteList(url: String?, callback: VoteListResponse): Call {
        val path = url ?: "/share/vote-list"

        return WebClient.get(
            path,
            null,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    var shares: List<Share> = listOf()
                    // Stays empty when the response carries no next_url.
                    var nextUrl = ""

                    if (resp.has("next_url")) {
                        nextUrl = resp["next_url"]!!.asString
                    }

                    if (resp.has("items")) {
                        shares = MyGson.fromJson<List<Share>>(
                            resp.getAsJsonArray("items"),
                            object : TypeToken<List<Share>>() {}.type
                        )
                    }

                    callback.onSuccess(shares, nextUrl)
                }

                override fun onError(error: ApiError) {
                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Both like and dislike send cancel to the same ".../vote/cancel" path, so cancelling does not
     * say which vote is removed. For example, shareId 7 with cancel true requests
     * "/share/7/vote/cancel".
     */
    fun like(share: Share, cancel: Boolean, response: ShareVoteResponse?): Call {
        val path = if (!cancel) {
            "/share/${share.shareId}/vote/like"
        } else {
            "/share/${share.shareId}/vote/cancel"
        }

        return WebClient.get(
            path,
            null,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    // The updated share is read from the nested "share" object, not from the
                    // response root.
                    val updated = MyGson.fromJson<Share>(
                        resp.getAsJsonObject("share"),
                        object : TypeToken<Share>() {}.type
                    )

                    response?.onSuccess(updated)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            }
        )
    }

    /**
     * Mirrors like, differing only in the non-cancel path ".../vote/dislike".
     */
    fun dislike(share: Share, cancel: Boolean, response: ShareVoteResponse?): Call {
        val path = if (!cancel) {
            "/share/${share.shareId}/vote/dislike"
        } else {
            "/share/${share.shareId}/vote/cancel"
        }

        return WebClient.get(
            path,
            null,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    val updated = MyGson.fromJson<Share>(
                        resp.getAsJsonObject("share"),
                        object : TypeToken<Share>() {}.type
                    )

                    response?.onSuccess(updated)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            }
        )
    }

    /**
     * An attachment is sent in one of two ways. A wcShareImageAttachment references existing media
     * by media_id in the form. A wcImageFileAttachment uploads its local path through "images". A
     * null or any other attachment type adds neither, so only the message is sent.
     */
    fun replyShare(shareId: Int, content: String, commentAttachment: wcCommentAttachment?, response: ReplyShareResponse?): Call {
        val form = LinkedHashMap<String, Any>()
        form["msg"] = content
        if (commentAttachment is wcShareImageAttachment) {
            form["media_id"] = commentAttachment.media.mediaId
        }

        // The resulting list holds at most one path, and it is empty when there is no file
        // attachment.
        val files = if (commentAttachment is wcImageFileAttachment) {
            // 댓글 이미지는 파일 경로를 그대로 전달한다.
            listOf(commentAttachment.path)
        }
        else {
            listOf()
        }

        return WebClient.post(
            "/share/$shareId/reply",
            null,
            form,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    // The new comment is read from the "comment" object of the response.
                    val comment = MyGson.fromJson<Comment>(
                        resp.getAsJsonObject("comment"),
                        object : TypeToken<Comment>() {}.type
                    )

                    response?.onSuccess(comment)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            },
            // 댓글 첨부는 images 필드로 전달한다.
            linkedMapOf("images" to files)
        )
    }

    /**
     * Same attachment handling as replyShare, but posts under the comment's path. The created
     * reply is read from "reply" rather than "comment".
     */
    fun replyComment(shareId: Int, commentId: String, content: String, commentAttachment: wcCommentAttachment?, response: ReplyCommentResponse?): Call {
        val form = LinkedHashMap<String, Any>()
        form["msg"] = content
        if (commentAttachment is wcShareImageAttachment) {
            form["media_id"] = commentAttachment.media.mediaId
        }

        val files = if (commentAttachment is wcImageFileAttachment) {
            // 대댓글도 댓글과 동일하게 이미지 파일 경로 1개를 전달한다.
            listOf(commentAttachment.path)
        }
        else {
            listOf()
        }
        return WebClient.post(
            "/share/$shareId/comment/$commentId/reply",
            null,
            form,
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    val myReply = MyGson.fromJson<Comment>(
                        resp.getAsJsonObject("reply"),
                        object : TypeToken<Comment>() {}.type
                    )

                    response?.onSuccess(myReply)
                }

                override fun onError(error: ApiError) {
                    response?.onError(error)
                }
            },
            // 대댓글 첨부도 images 필드로 전달한다.
            linkedMapOf("images" to files)
        )
    }

    /**
     * The page size is fixed at 10. The caller supplies the page value as is, with no check here.
     */
    fun queryComments(shareId: Int, page: Int, callback: QueryCommentsResponse): Call {
        return WebClient.get(
            "/share/$shareId/comment",
            linkedMapOf(
                "page" to page,
                "count" to 10
            ),
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    // The list is read from "comment_list". Unlike fetchList, there is no has()
                    // check before reading it.
                    val comments = MyGson.fromJson<List<Comment>>(
                        resp.getAsJsonArray("comment_list"),
                        object : TypeToken<List<Comment>>() {}.type
                    )

                    callback.onSuccess(comments)
                }

                override fun onError(error: ApiError) {
                    callback.onError(error)
                }
            }
        )
    }

    /**
     * Same paging as queryComments, with a fixed count of 10, but reads the "comment_reply_list"
     * array.
     */
    fun queryReplies(shareId: Int, commentId: String, page: Int, callback: QueryRepliesResponse): Call {
        return WebClient.get(
            "/share/$shareId/comment/$commentId",
            linkedMapOf(
                "page" to page,
                "count" to 10
            ),
            object : ApiResponse {
                override fun onSuccess(resp: JsonObject) {
                    val replies = MyGson.fromJson<List<Comment>>(
                        resp.getAsJsonArray("comment_reply_list"),
                        object : TypeToken<List<Comment>>() {}.type
                    )

                    callback.onSuccess(replies)
                }

                override fun onError(error: ApiError) {
                    callback.onError(error)
                }
            }
        )
    }

    /**
     * The share id is sent twice, in the path and as "share_id" in the form body.
     */
    fun reportShare(
        shareId: Int,
        abuseType: String,
        reportReason: String?,
        contactEmail: String?,
        callback: ReportShareResponse
    ): Call {
        val request = linkedMapOf<String, Any>(
            "share_id" to shareId,
            "type" to abuseType
        )

        if (abuseType == "other" || abuseType == "copyright") {
            request["content"] = reportReason!!
            request["contact"] = contactEmail!!
        }

        return WebClient.post(
            "/share/$shareId/report",
            null,
            request,
            object : ApiResponse {
                override fun onError(error: ApiError) {
                    callback.onError(error)
                }

                // The response body is ignored. Success only signals that the request finished
                // without an ApiError.
                override fun onSuccess(resp: JsonObject) {
                    callback.onSuccess()
                }
            }
        )
    }
}
