/*
 * Shared helpers that drive the Robolectric main looper by hand in 16 ms frames and look at the
 * app through WindowManagerGlobal's list of window roots. idleUntil is the core: every wait
 * (idleFor, follow and the callers' own) goes through it, and each frame it also redraws the
 * windows, so views that move only while drawn keep moving. windows() gives the shown roots in
 * stacking order; shot, texts and tap all start from it, and show joins a shot with the texts. The
 * frame bitmap is the only state kept between calls.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.Robolectric
import java.io.File
import java.time.Duration

/**
 * What a start (and a job test) needs to see an app as its user does, under Robolectric with
 * native graphics: run the main thread while a server answers on worker threads, follow the
 * activity that a screen starts, draw every window shown (activity, dialogs, popups) into one PNG,
 * and list the texts shown.
 */
object Screens {
    /** Where the screenshots go. */
    private val dir = File("target/start")

    /**
     * Runs the main looper, its clock going on in 16 ms frames (animations, timers, debounces),
     * until [done] holds or [timeoutMs] of real time have passed; says whether it holds.
     */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val start = System.currentTimeMillis()
        while (true) {
            // Advances the looper's clock by 16 ms and runs what falls due in it; real time passes
            // only through the sleep below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawFrame()
            if (done()) return true
            // done is tried before the timeout, so it gets at least one try even with a zero
            // limit.
            if (System.currentTimeMillis() - start > timeoutMs) return false
            // The short sleep gives worker threads, such as the server's, real time to answer.
            Thread.sleep(5)
        }
    }

    private var frame: Bitmap? = null

    /**
     * Draws the windows once where they changed, as the display does each frame: Robolectric draws
     * none itself, and some views move on only while they are drawn (a ViewPager's scroll to its
     * page, for one).
     */
    private fun drawFrame() {
        val views = windows().filter { it.width > 0 && it.height > 0 }
        // An empty list returns here too, before maxOf, which would throw on it.
        if (views.none { it.isDirty }) return
        val width = views.maxOf { it.width }
        val height = views.maxOf { it.height }
        // The bitmap is kept between frames and made anew only when the largest window's size
        // changes.
        if (frame?.width != width || frame?.height != height) frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(frame!!)
        // Every window is drawn at the origin, unplaced: the pixels are never read, and the
        // drawing is done for its side effects.
        views.forEach { it.draw(canvas) }
    }

    /** Runs the main looper for [ms] of its clock, in frames, giving worker threads real time too. */
    fun idleFor(ms: Long) {
        var left = ms
        // Counts frames, not clock: 300 ms gives 19 frames (300 - 19×16 = -4), up to 15 ms more
        // than asked. With Long.MAX_VALUE as the limit, the real-time check never ends the wait.
        idleUntil(Long.MAX_VALUE) { left -= 16; left <= 0 }
    }

    /**
     * Waits for [from] to start an activity, then opens it as the system does: [from] pauses, the
     * new one comes up, [from] stops and its window is hidden (or it is destroyed when it
     * finished; its controller's visible() shows it again). Null when none starts.
     */
    fun follow(from: ActivityController<out Activity>, timeoutMs: Long = 10000): ActivityController<Activity>? {
        if (!idleUntil(timeoutMs) { shadowOf(from.get()).peekNextStartedActivity() != null }) return null
        // nextStartedActivity also takes the intent off the shadow's queue, so the same start is
        // not followed twice.
        val intent = shadowOf(from.get()).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The old activity pauses before the new one is built, so its onPause runs before the new
        // onCreate.
        from.pause()
        val next = Robolectric.buildActivity(type, intent).setup()
        // Hiding the decor view makes isShown false, which drops the old window from windows(),
        // shots and taps.
        if (from.get().isFinishing) from.stop().destroy() else from.stop().get().window.decorView.visibility = View.INVISIBLE
        return next
    }

    /** The windows shown, bottom first: the activities', then dialogs' and popups' root views. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        .sortedBy { (it.layoutParams as? WindowManager.LayoutParams)?.type } // a dialog shown in onCreate lies above its activity

    /** Draws the windows shown, each at its place and dimming what lies behind a dialog. */
    fun shot(name: String): File {
        // windows() sorts by window type, putting windows without WindowManager params first. The
        // sort is stable, so windows of one type keep the order they were added in, and later ones
        // are drawn over earlier ones.
        val views = windows()
        // maxOf throws when no window is shown; the picture takes the largest window's size.
        val width = views.maxOf { it.width }
        val height = views.maxOf { it.height }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for (view in views) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            // A dimming window darkens everything drawn before it: a dimAmount of 0.6 gives black
            // at alpha 153.
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            // placed as the window manager places it: by its gravity and offsets on the screen
            val at = Rect()
            val gravity = params?.gravity?.takeIf { it != Gravity.NO_GRAVITY } ?: (Gravity.TOP or Gravity.START)
            // For example, a centred 600×400 dialog on a 720×1280 screen lands at left 60, top
            // 440.
            Gravity.apply(gravity, view.width, view.height, Rect(0, 0, width, height), params?.x ?: 0, params?.y ?: 0, at, view.layoutDirection)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        dir.mkdirs()
        val file = File(dir, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * The texts shown in every window, in the order of each view tree (an empty field shows its
     * hint); views scrolled or paged out of sight are left out.
     */
    fun texts(): List<String> = windows().flatMap { textsOf(it) }

    fun textsOf(view: View): List<String> {
        // A view with no visible rectangle, scrolled or paged off, is skipped along with its whole
        // subtree.
        if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
        if (view is TextView) {
            val text = if (view is EditText && view.text.isEmpty()) view.hint else view.text
            return if (text.isNullOrBlank()) emptyList() else listOf(text.toString())
        }
        // A TextView is a leaf here, and other leaves, such as images, give nothing.
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
    }

    /**
     * Taps the view shown with [text] in the topmost window that shows it, as a finger would: the
     * row of a list, or else the view or its first clickable ancestor.
     */
    fun tap(text: String) {
        // Windows are searched topmost first, and within one window the first match in tree order
        // wins; no match throws IllegalStateException.
        var view: View = windows().asReversed().firstNotNullOfOrNull { withText(it, text).firstOrNull() } ?: error("\"$text\" is not shown")
        while (true) {
            val parent = view.parent
            // A direct child of a list goes through the list's item click with its position and
            // id, as a touch on a row does, even when the row is clickable itself.
            if (parent is AdapterView<*>) {
                val at = parent.getPositionForView(view)
                parent.performItemClick(view, at, parent.getItemIdAtPosition(at))
                break
            }
            // Otherwise the loop climbs to the first clickable view, or to the root, whose parent
            // is no View and which is clicked anyway.
            if (view.isClickable || parent !is View) {
                view.performClick()
                break
            }
            view = parent
        }
        // 100 ms of looper clock lets the click's effects run.
        idleFor(100)
    }

    /** The views shown under [root] whose text is [text], in the order of the view tree. */
    fun withText(root: View, text: String): List<TextView> = when {
        !root.isShown -> emptyList()
        // The match is on the whole text exactly; visibility is checked by isShown alone, not by
        // the visible rectangle that texts() also requires.
        root is TextView -> if (root.text.toString() == text) listOf(root) else emptyList()
        root is ViewGroup -> (0 until root.childCount).flatMap { withText(root.getChildAt(it), text) }
        else -> emptyList()
    }

    /** Leaves a screenshot of what is shown and prints its texts, under a title. */
    fun show(name: String) {
        val file = shot(name)
        println("== $name ($file)")
        texts().forEach { println("   $it") }
    }
}
