// Replacement of Anko (org.jetbrains.anko, commons), which no registry serves: only the members the
// app calls, written from its callers. Sizes, views, logging, background work and starting screens.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.jetbrains.anko.internals.AnkoInternals
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

// Sizes: dp to pixels (rounded down, as the pixel sizes the callers pass on) and back.
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.px2dip(px: Int): Float = px.toFloat() / resources.displayMetrics.density
/** A support Fragment's own dip(), as ShareDetailFragment calls it. */
fun android.support.v4.app.Fragment.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

// View properties
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)
/**
 * Reading gives a ColorDrawable background's colour, or transparent for any other background;
 * Anko's getter throws instead.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    set(v) = setBackgroundColor(v)
var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }
var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)

// Logging
interface AnkoLogger

/** The class's simple name, cut to the 23 characters Log allows for a tag. */
private val AnkoLogger.loggerTag: String
    get() = javaClass.simpleName.let { if (it.length <= 23) it else it.substring(0, 23) }

/**
 * Logs without checking Log.isLoggable first, unlike Anko's info, which drops the message when the
 * tag's INFO level is off.
 */
fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message?.toString() ?: "null")
}

// Threads
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private fun onMain(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post(f)
}

/** Runs f on the main thread: at once when called there, otherwise posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) = onMain { f() }

/** The pool doAsync runs on. */
private val executor: ExecutorService = Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

class AnkoAsyncContext<T>(internal val weakRef: WeakReference<T>)

/** Runs task on a background thread. An exception goes to the log. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            Log.e("doAsync", "background task failed", t)
        }
    }
}

/** Runs f with the receiver of doAsync on the main thread; false (and nothing run) once it is gone. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    onMain { f(ref) }
    return true
}

// Starting screens; the extras are filled as AnkoInternals describes.
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)
