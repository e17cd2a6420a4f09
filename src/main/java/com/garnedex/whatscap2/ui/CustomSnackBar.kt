/*
 * Draws a custom snackbar inside an injected root view and drives it through show, auto-dismiss
 * and hide. show() resets the child views with restoreOrigin(), applies type-specific styling,
 * then runs the enter animation, whose end callback onBarShow() picks the follow-up: a success or
 * error icon animation, or a timed dismissal. Message and action text are cached in fields so they
 * survive the reset that prepareBar() does on each show. Every dismissal path ends in
 * animateOut(), which hides the root and clears both icon views.
 */
package com.garnedex.whatscap2.ui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.common.Utils

import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * this custom snackbar, will get rootView injected, from which all the child are accessed.
 * from where the snack bar, can be drawn.
 */
class CustomSnackBar(_rootView: View,
                     _context: Context,
                     private val snackbarType: Int,
                     private val barDuration: Int) {

    private var actionTextContent: String = ""

    private var messageTextContent: String = ""

    /**
     * Must be assigned before the action text is clicked, because the click listener calls it
     * unguarded.
     */
    lateinit var callback: CustomSnackBarOnClickListener
    var rootView: View = _rootView
    private var context: Context = _context
    private val contentTextView: TextView = rootView.findViewById(R.id.snackbarContent)
    private val actionTextView: TextView = rootView.findViewById(R.id.snackbarActionText)
    private val snackProgressBar: ProgressBar = rootView.findViewById(R.id.snackProgressBar)
    val snackbarSuccessView: SuccessView = rootView.findViewById(R.id.successView)
    val snackbarErrorView: ErrorView = rootView.findViewById(R.id.errorView)

    /**
     * Colour restored on the action text at each reset and used for the progress percentage.
     */
    private val stockColor: Int = ContextCompat.getColor(_context, 2131099803)

    /**
     * Order matters here: restoreOrigin() blanks both text views, so the cached message and action
     * strings are written back last. For BAR_NOTIFY the action view is removed; other types, such
     * as success, keep it invisible after the reset.
     */
    private fun prepareBar() {
        rootView.visibility = View.VISIBLE;
        restoreOrigin();
        //setting up tools on top of it
        if (snackbarType == BAR_NOTIFY) {
            detachActionButton();
        } else if (snackbarType == BAR_ALERT || snackbarType == BAR_RETRY || snackbarType == BAR_PROGRESS) {
            attachActionButton(snackbarType);
        }
        contentTextView.setText(messageTextContent)
        // For retry and alert this repeats what attachActionButton() already set through
        // setActionText(). For progress it shows "0%".
        actionTextView.setText(actionTextContent);
    }

    /**
     * check if the bar is present
     * @return if the bar is shown
     */
    private fun isBarShowing(): Boolean {
        // Stays true during the exit animation, because the root only becomes GONE when that
        // animation ends.
        return (rootView.visibility == View.VISIBLE)
    }

    /**
     * attach an action button based on type
     * @param type, type of snackbar so that the appropriate button can be attached
     */
    private fun attachActionButton(type: Int) {
        actionTextView.visibility = View.VISIBLE;
        var attachListener = false;
        // Retry and alert get a coloured label and a click listener. Progress shows the bar with a
        // percentage label and no listener.
        if (type == BAR_RETRY) {
            attachListener = true;
            actionTextView.setTextColor(Color.BLUE)
            setActionText("RETRY")
        } else if (type == BAR_ALERT) {
            attachListener = true;
            actionTextView.setTextColor(Color.RED)
            setActionText("DISMISS")
        } else if (type == BAR_PROGRESS) {
            snackProgressBar.visibility = View.VISIBLE;
            actionTextView.setTextColor(stockColor)
            updateProgress(0);
        } else if (type == BAR_ERROR) {
            actionTextView.setTextColor(ContextCompat.getColor(context, 2131099789))
            setActionText("RETRY")
            attachListener = true
        }
        if (attachListener) {
            attachOnclickListener(actionTextView);
        }
    }

    /**
     * Puts every child back to its base state so nothing from an earlier bar type stays visible,
     * including the icon container and the progress bar.
     */
    private fun restoreOrigin() {
        actionTextView.setTextColor(stockColor);
        contentTextView.visibility = View.VISIBLE;
        actionTextView.visibility = View.INVISIBLE;
        snackProgressBar.visibility = View.GONE;
        rootView.findViewById<RelativeLayout>(R.id.snackbarIconContainer).visibility = View.INVISIBLE
        contentTextView.setText("");
        actionTextView.setText("");
    }

    private fun attachOnclickListener(view: View) {
        view.onClick {
            callback.onClick()
        }
    }

    private fun detachActionButton() {
        actionTextView.visibility = View.GONE;
        actionTextView.setOnClickListener(null)
    }

    /**
     * on animation in this method, the changes will be applied, for automatically dismissing the bar
     * given short, long or normal times
     * after ending
     */
    private fun setBarTimeout() {
        // The no-argument Handler binds to the calling thread's Looper. Here that is the thread
        // delivering the animation callback.
        val handler: Handler = Handler();
        handler.postDelayed(object : Runnable {
            override fun run() {
                dismissBar();
            }
        }, barDuration.toLong())
    }

    /**
     * ON bar animation  completion, made for stay, center icon success, short, normal, long, values
     */
    private fun onBarShow() {
        // Success dismisses itself after its icon animation. Error stays until hide() or
        // dismissBar() is called. Notify closes only for the three preset durations, so
        // BAR_as_STAY (-1), or any other value, leaves it open.
        if (snackbarType == BAR_SUCCESS) {
            invokeSuccessView();
        } else if (snackbarType == BAR_ERROR) {
            invokeErrorView();
        } else if (snackbarType == BAR_NOTIFY) {
            if (barDuration == BAR_as_SHORT || barDuration == BAR_as_NORMAL || barDuration == BAR_as_LONG) {
                setBarTimeout()
            }
        }
    }

    /**
     * Sets both the bar and the label, so updateProgress(42) gives progress 42 and the text "42%".
     */
    fun updateProgress(i: Int) {
        snackProgressBar.progress = (i)
        setActionText(i.toString() + "%")
    }

    /**
     * Updates the cache as well as the view, so a message set before show() survives the reset in
     * prepareBar().
     */
    fun setMessageText(msg: String) {
        messageTextContent = msg
        contentTextView.text = messageTextContent
    }

    fun setActionText(content: String) {
        actionTextContent = content;
        actionTextView.text = actionTextContent
    }

    /**
     * appear/display this snackbar
     */
    fun show() {
        // Calls made while the bar is visible, including during its exit animation, are ignored.
        if (!isBarShowing()) {
            prepareBar();
            animateIn()
        }
    }

    /**
     * method to directly dismiss
     */
    fun hide() {
        dismissBar()
    }

    /**
     * inflate the success container
     */
    private fun invokeSuccessView() {
        rootView.findViewById<RelativeLayout>(R.id.snackbarIconContainer).visibility = View.VISIBLE
        snackbarSuccessView.startAnim(0, object : SuccessView.Listener {
            override fun onAnimationEnd() {
                val handler: Handler = Handler();
                // Leaves the finished success icon visible for 1000 ms before the bar animates
                // out.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        dismissBar();
                    }
                }, 1000L)
            }
        })
    }

    /**
     * inflate the error container
     */
    private fun invokeErrorView() {
        rootView.findViewById<RelativeLayout>(R.id.snackbarIconContainer).visibility = View.VISIBLE;
        snackbarErrorView.startAnim(0, object : ErrorView.Listener {
            override fun onAnimationEnd() {
            }
        });
    }

    /**
     * dismiss
     */
    fun dismissBar() {
        animateOut();
    }

    /**
     * Reverse animation
     * or simply completing
     */
    private fun animateOut() {
        Utils.log("animate Out");
        // Fill-after keeps the bar at the animation's end state until the listener sets it to GONE
        // and clears the icon views for the next show.
        val animation = AnimationUtils.loadAnimation(context, 2130771993)
        animation.setDuration(300)
        animation.setFillAfter(true);
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                rootView.visibility = View.GONE
                snackbarSuccessView.clear()
                snackbarErrorView.clear()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        rootView.startAnimation(animation)
    }

    /**
     * enter animation
     */
    private fun animateIn() {
        Utils.log("animate In");
        // Visibility is set before the animation starts, so the bar counts as showing from this
        // point on.
        rootView.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(context, 2130771992)
        animation.setDuration(300)
        animation.setFillAfter(true);
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                onBarShow()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
        animation.setFillAfter(true);
        rootView.startAnimation(animation)
    }

    interface CustomSnackBarOnClickListener {
        fun onClick();
    }

    /**
     * Durations are in milliseconds and are passed to postDelayed. BAR_ERROR works out to 6144.
     */
    companion object {
        private var BAR_RETRY: Int = 2048;
        private var BAR_ALERT: Int = 1024;
        private var BAR_NOTIFY: Int = 512;
        var BAR_as_STAY: Int = -1
            private set
        var BAR_as_SHORT: Int = 3000
            private set
        private var BAR_as_NORMAL: Int = 5000;
        private var BAR_as_LONG: Int = 7000;
        var BAR_SUCCESS: Int = 5120
            private set
        private var BAR_ERROR: Int = 5120 + 1024
        var BAR_PROGRESS: Int = 4096
            private set
    }
}
