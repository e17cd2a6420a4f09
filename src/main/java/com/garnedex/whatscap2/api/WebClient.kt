/*
 * Every request goes through send: get and post only build the Request, with the url from urlOf
 * and, for post, a body. send adds the headers and enqueues the request on one shared
 * OkHttpClient. OkHttp's callback thread reads and parses the answer and picks success or error.
 * deliver then posts that choice to the main looper, where it is dropped if the Call was cancelled
 * meanwhile; the Call itself is returned at once.
 */
package com.garnedex.whatscap2.api

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException

/**
 * The app's only way to its server. A url is a path below Constants.BASE_URL (read at each call)
 * or a whole http(s) url. Options become query parameters, options2 the posted form fields, and
 * files (field name to local paths) make the post multipart. A list value is sent as one field
 * per item. Every request carries Constants.USER_AGENT and, once logged in, the stored token and
 * user id (X-Token, X-User-Id).
 *
 * The server answers HTTP 200 with the JSON object itself, or 4xx/5xx with {"code", "message"}.
 * The callback runs on the main thread; a cancelled call calls nothing.
 */
object WebClient {
    private val client = OkHttpClient()

    fun get(url: String, options: Map<String, Any?>? = null, response: ApiResponse): Call =
        send(Request.Builder().url(urlOf(url, options)), response)

    fun post(
        url: String,
        options: Map<String, Any?>? = null,
        options2: Map<String, Any?>? = null,
        response: ApiResponse,
        files: Map<String, List<String>>? = null
    ): Call {
        // e.g. {"img": ["a.jpg", "b.jpg"]} becomes two parts both named img; a null or empty map
        // leaves no files and a url-encoded form body.
        val paths = files.orEmpty().flatMap { (name, list) -> list.map { name to File(it) } }
        val body = if (paths.isEmpty()) {
            FormBody.Builder().apply { fields(options2) { key, value -> add(key, value) } }.build()
        } else {
            MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                fields(options2) { key, value -> addFormDataPart(key, value) }
                paths.forEach { (name, file) ->
                    addFormDataPart(name, file.name, RequestBody.create(mediaTypeOf(file), file))
                }
            }.build()
        }
        return send(Request.Builder().url(urlOf(url, options)).post(body), response)
    }

    private fun urlOf(url: String, options: Map<String, Any?>?): HttpUrl {
        val whole = if (url.startsWith("http://") || url.startsWith("https://")) url else Constants.BASE_URL + url
        // HttpUrl.get throws IllegalArgumentException for a malformed url, so that failure reaches
        // the caller of get or post, not the callback.
        return HttpUrl.get(whole).newBuilder().apply {
            fields(options) { key, value -> addQueryParameter(key, value) }
        }.build()
    }

    private inline fun fields(map: Map<String, Any?>?, add: (String, String) -> Unit) {
        // Null values and null list items send nothing, and an empty list sends no field at all;
        // anything else sends its toString, e.g. listOf(1, 2) gives key=1 and key=2.
        map?.forEach { (key, value) ->
            when (value) {
                null -> {}
                is Iterable<*> -> value.forEach { if (it != null) add(key, it.toString()) }
                else -> add(key, value.toString())
            }
        }
    }

    private fun mediaTypeOf(file: File): MediaType =
        Utils.getMediaType(Uri.fromFile(file)) ?: MediaType.get("application/octet-stream")

    private fun send(builder: Request.Builder, response: ApiResponse): Call {
        builder.header("User-Agent", Constants.USER_AGENT)
        // Token and user id are read on every request, so a login or logout applies from the next
        // one; an empty value leaves its header out.
        App.prefs.token.let { if (it.isNotEmpty()) builder.header("X-Token", it) }
        App.prefs.userId.let { if (it.isNotEmpty()) builder.header("X-User-Id", it) }

        val call = client.newCall(builder.build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                deliver(call) { response.onError(ApiError(ApiErrorCode.NETWORK_ERROR, e.toString())) }
            }

            override fun onResponse(call: Call, resp: Response) {
                val text = try {
                    // use closes the response even when reading fails; a response with no body
                    // reads as empty text.
                    resp.use { it.body()?.string() ?: "" }
                } catch (e: IOException) {
                    // A body cut off while reading is reported like no answer at all, as
                    // NETWORK_ERROR.
                    return onFailure(call, e)
                }
                val json = try {
                    // Malformed text throws, and valid JSON that is not an object fails the cast;
                    // both leave json null.
                    JsonParser().parse(text) as? JsonObject
                } catch (e: RuntimeException) {
                    null
                }
                deliver(call) {
                    when {
                        resp.isSuccessful && json != null -> response.onSuccess(json)
                        // A 2xx answer that is not an object becomes BAD_RESPONSE with the raw
                        // text. An error answer takes its code and message from its JSON, else
                        // from the HTTP status; e.g. a 500 with {"code": 12, "message": "x"} gives
                        // ApiError(12, "x").
                        resp.isSuccessful -> response.onError(ApiError(ApiErrorCode.BAD_RESPONSE, text))
                        else -> response.onError(ApiError(
                            (json?.get("code") as? JsonPrimitive)?.asInt ?: resp.code(),
                            (json?.get("message") as? JsonPrimitive)?.asString ?: resp.message()
                        ))
                    }
                }
            }
        })
        return call
    }

    private fun deliver(call: Call, action: () -> Unit) {
        // isCanceled is checked on the main thread just before the callback, so a cancel made
        // there after the answer arrived still stops it.
        Handler(Looper.getMainLooper()).post { if (!call.isCanceled) action() }
    }
}
