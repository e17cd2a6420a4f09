/*
 * Splash screen that plays a two-stage logo animation while fetching system properties, then opens
 * either the main screen or an update popup. The animation listeners and the API success callback
 * each set a flag, and a timer started by checkLaunch polls until both are set before posting
 * launch to the UI thread. If the request fails, a retry button appears that recreates the
 * activity. launch reads the stored response: a "version" entry leads to craftUpdatePopup, and
 * otherwise MainActivity starts and this activity finishes.
 */
package com.garnedex.whatscap2.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.support.v7.app.AppCompatActivity
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.SystemApi
import com.garnedex.whatscap2.api.general.SystemPropertyResponse
import com.garnedex.whatscap2.model.Version
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.activity_launch.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

class LaunchActivity : AppCompatActivity() {

    var isAnimEnd = false // set once animLogoUp -> animLogoDown has finished
    /**
     * Set only on a successful property response; on error it stays false, so the poll never
     * launches and the retry button is the only way on.
     */
    var isApiEnd = false
    /**
     * Set by the timer thread just before it posts launch, which stops any second launch from
     * being posted.
     */
    var isLaunchReady = false
        private set
    /**
     * Null until the request succeeds; launch does nothing while it is null.
     */
    var systemPropertyResponse: HashMap<String, Any>? = null
    /**
     * Kept in a field so onDestroy can stop polling once the activity is gone.
     */
    private var launchTimer: Timer? = null

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(R.layout.activity_launch)

        // Set animation
        val animLogoUp = AnimationUtils.loadAnimation(this, R.anim.logo_up)
        val animLogoDown = AnimationUtils.loadAnimation(this, R.anim.logo_down)
        // Set animation listeners
        animLogoUp.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                // Chaining the animations means isAnimEnd is set only after both logo_up and
                // logo_down have played.
                logo.startAnimation(animLogoDown)
            }

            override fun onAnimationStart(p0: Animation?) {}
        })
        animLogoDown.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}

            override fun onAnimationStart(p0: Animation?) {}

            override fun onAnimationEnd(p0: Animation?) {
                isAnimEnd = true
            }
        })

        SystemApi.property(object : SystemPropertyResponse {
            override fun onSuccess(resp: HashMap<String, Any>) {
                // The polling timer reads this flag, and launch later reads the stored map.
                isApiEnd = true
                systemPropertyResponse = resp
            }

            override fun onError(error: ApiError) {
                // showRetry changes views, so it is posted to the UI thread.
                runOnUiThread {
                    showRetry()
                }
            }
        })

        logo.startAnimation(animLogoUp)
        preparePreferences()
        checkLaunch()
    }

    override fun onDestroy() {
        launchTimer?.cancel()
        launchTimer = null
        super.onDestroy()
    }

    fun showRetry() {
        val retryButton = findViewById<TextView>(R.id.retry_button)
        retryButton.visibility = View.VISIBLE
        retryButton.onClick {
            // recreate runs onCreate again, which restarts the animation, the request and the
            // polling timer.
            recreate()
        }
        // move the logo up to make room for the retry button
        val logoAnimation = ViewCompat.animate(logo)
        logoAnimation.setDuration(300)
        logoAnimation.interpolator = LinearOutSlowInInterpolator()
        // The button has only just been made visible and has not been laid out yet, so it is
        // measured here to give measuredHeight a value; a 40 px button moves the logo up by 48 px.
        retryButton.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        logoAnimation.translationYBy(-(retryButton.measuredHeight + 8).toFloat()).start()
    }

    fun preparePreferences() {
    }

    /**
     * Polls every 50 ms on the timer's thread, so launch happens only once both the logo animation
     * and the property request have finished, in either order. isLaunchReady is set as launch is
     * posted, so later ticks post no second launch but cancel the timer.
     */
    fun checkLaunch() {
        val timer = Timer()
        launchTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (isLaunchReady) {
                    timer.cancel()
                } else if (isAnimEnd && isApiEnd) {
                    isLaunchReady = true
                    runOnUiThread {
                        launch()
                    }
                }
            }
        }, 0, 50)
    }

    /**
     * When shouldForceUpdate is true, the cancel button is hidden and cancelling the dialog only
     * finishes the activity, so the main screen cannot be reached.
     */
    fun craftUpdatePopup(versionObject: Version) {
        val dialogContentView = layoutInflater.inflate(R.layout.notification_popup, null)
        dialogContentView.findViewById<TextView>(R.id.popup_title).text = versionObject.alertTitle
        dialogContentView.findViewById<TextView>(R.id.popup_content).text = versionObject.alertContent
        dialogContentView.findViewById<TextView>(R.id.popup_content).movementMethod = ScrollingMovementMethod()
        // The confirm label comes from the first alertButtons entry, so the list needs at least
        // one entry.
        dialogContentView.findViewById<TextView>(R.id.confirmBtn).text = versionObject.alertButtons[0]

        val builder = AlertDialog.Builder(this)
        builder.setView(dialogContentView)
        if (versionObject.shouldForceUpdate) {
            dialogContentView.findViewById<TextView>(R.id.cancelBtn).visibility = View.GONE
        }
        val dialog = builder.create()
        val cancelBtn = dialogContentView.findViewById<TextView>(R.id.cancelBtn)
        cancelBtn.onClick {
            dialog.dismiss()
            startActivity<MainActivity>()
            finish()
        }
        val confirmBtn = dialogContentView.findViewById<TextView>(R.id.confirmBtn)
        confirmBtn.onClick {
            // Confirm opens redirectURL and leaves the dialog showing.
            val webPageIntent = Intent(Intent.ACTION_VIEW, Uri.parse(versionObject.redirectURL))
            startActivity(webPageIntent)
        }
        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(di: DialogInterface?) {
                // Outside touches do not cancel the dialog, so this runs on other cancels such as
                // the back key.
                if (!versionObject.shouldForceUpdate) {
                    dialog.dismiss()
                    startActivity<MainActivity>()
                }
                finish()
            }
        })
        // A transparent window lets the inflated layout's own background show.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    fun launch() {
        // The timer has usually set this already; setting it here keeps polling from posting
        // launch again.
        isLaunchReady = true
        systemPropertyResponse?.let {
            if (it["version"] != null) {
                // The value under "version" is cast, so it must be a Version.
                craftUpdatePopup(it["version"] as Version)
            } else {
                startActivity<MainActivity>()
                finish()
            }
        }
    }
}
