/*
 * Stateless helpers used across the app: URL percent-encoding, dp and screen-width lookups,
 * keyboard hiding, relative-time labels, MIME type detection and SHA-1 hashing, plus a native
 * digest. Helpers without a Context argument reach the Application through App.instance, so they
 * need App.onCreate to have run. The object initializer loads the native library on first access
 * to Utils, before any member runs.
 */
package com.garnedex.whatscap2.common

import android.content.ContentResolver
import android.content.Context
import android.graphics.Point
import android.net.Uri
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import okhttp3.MediaType
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.windowManager
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

object Utils: AnkoLogger {
    init {
        // Native library backing getDigest
        System.loadLibrary("digest")
    }

    fun urlEncode(str: String): String {
        try {
            // URLEncoder uses form encoding, so spaces come out as + and * is left bare; the
            // replacements turn them into %20 and %2A. On any exception the input is returned
            // unchanged.
            return URLEncoder.encode(str, "UTF-8").trim().replace("+", "%20").replace("*", "%2A")
        } catch (e: Exception) {
            return str
        }
    }

    fun urlDecode(str: String): String {
        try {
            // Mirrors urlEncode: %20 becomes + and %2A becomes * before decoding, and a malformed
            // escape makes it return the input as given.
            return URLDecoder.decode(str.replace("%20", "+").replace("%2A", "*"), "UTF-8").trim()
        } catch (e: Exception) {
            return str
        }
    }

    fun convertDp2Px(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    fun getDeviceScreenWidth(context: Context): Int {
        val windowManager = context.windowManager
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        return size.x
    }

    fun hideKeyboard(view: View) {
        // Uses the application's input service and only the view's window token, so any view
        // attached to that window works.
        val imm = App.instance.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    external fun getDigest(value: String): String

    fun log(message: Any?) {
        if (!Constants.IS_DEV) return
        info(message)
    }

    @SuppressWarnings("magic_number")
    fun getTimeAgo(filterStartDate: Long, filterEndDate: Long): String {
        val diff = filterEndDate - filterStartDate

        return when {
            // With SECOND equal to 1 the units are seconds, and a negative diff also lands here.
            // Example: diff 150 is past the 120 limit, so it falls to the next-but-one branch and
            // round(2.5) gives 3 minutes.
            diff < 1 * MINUTE -> {
                "剛剛"
            }
            diff < 2 * MINUTE -> {
                "1 分鐘前"
            }
            diff < 50 * MINUTE -> {
                Math.round(diff / MINUTE).toString() + " 分鐘前"
            }
            diff < 90 * MINUTE -> {
                "1 小時前"
            }
            diff < 24 * HOUR -> {
                Math.round(diff / HOUR).toString() + " 小時前"
            }
            diff < 30 * DAY -> {
                // Example: diff 100000 gives round(1.16) = 1, shown as yesterday.
                val days = Math.round(diff / DAY)
                if (days <= 1) "昨天" else "$days 天前"
            }
            diff < 12 * MONTH -> {
                Math.round(diff / MONTH).toString() + " 個月前"
            }
            else -> {
                Math.round(diff / YEAR).toString() + " 年前"
            }
        }
    }

    fun getMediaType(uri: Uri): MediaType? {
        val contentResolver = App.instance.contentResolver
        var type: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            type = contentResolver.getType(uri)
        } else {
            var fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.path)
            if (fileExtension.isNullOrEmpty()) {
                // Fallback when no extension can be read from the URL form: take the text after
                // the last dot; with no dot, lastIndexOf is -1 and the whole path is used.
                fileExtension = uri.path.substring(uri.path.lastIndexOf(".") + 1)
            }
            log("ext: $fileExtension")
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(fileExtension.toLowerCase())
        }
        // Null when no MIME type was found.
        return type?.let { MediaType.parse(it) }
    }

    @JvmStatic
    fun sha1(text: String): String {
        try {
            val md = MessageDigest.getInstance("SHA-1")
            // Hashes the ISO-8859-1 bytes of the text and returns lowercase hex; on error it
            // prints the trace and returns an empty string.
            val textBytes = text.toByteArray(charset("iso-8859-1"))
            md.update(textBytes, 0, textBytes.size)
            val sha1hash = md.digest()
            return toHex(sha1hash)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
