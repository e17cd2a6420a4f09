/*
 * Wraps a ResponseBody so every read through source() also reports progress to the listener. The
 * type and length come straight from the wrapped body, which reports -1 when it is null.
 */
package com.garnedex.whatscap2.common

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/**
 * A response body that reports how much of it was read, in percent of its length (0 when the
 * length is unknown), with done = true once the end is reached.
 */
class NetworkProgressResponseBody(
    private val responseBody: ResponseBody?,
    private val listener: ProgressListener
) : ResponseBody() {
    /**
     * Built lazily on the first source() call and then reused, so every reader shares one running
     * total.
     */
    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(responseBody!!.source()) {
            var totalRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read != -1L) totalRead += read
                val length = contentLength()
                // For a 2,000-byte body with 500 bytes read, the percentage is 100 * 500 / 2000 =
                // 25. Multiplying before dividing keeps integer math from truncating to 0. The
                // end-of-stream read of -1 adds nothing and reports done.
                listener.update(if (length > 0) (100 * totalRead / length).toInt() else 0, read == -1L)
                return read
            }
        })
    }

    override fun contentType(): MediaType? = responseBody?.contentType()

    override fun contentLength(): Long = responseBody?.contentLength() ?: -1L

    override fun source(): BufferedSource = source

    interface ProgressListener {
        fun update(percentage: Int, done: Boolean)
    }
}
