/*
 * Hosts a web login page in a WebView and reacts to custom-scheme URLs the page navigates to. A
 * login_success URL is honoured only while the shown page is on the login host; its token and user
 * id go to App, then a whoAmI call completes the login and closes the activity with RESULT_OK. A
 * facebook_login URL starts the native Facebook login and passes the access token back into the
 * page's JavaScript. route_change URLs switch the toolbar button between cancel and a back arrow,
 * and onBackPressed uses that state to choose between leaving the activity and going back in the
 * WebView.
 */
package com.garnedex.whatscap2.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar

import com.garnedex.whatscap2.R
import com.garnedex.whatscap2.api.ApiError
import com.garnedex.whatscap2.api.general.MeApi
import com.garnedex.whatscap2.api.general.WhoAmIResponse
import com.garnedex.whatscap2.common.Utils
import com.garnedex.whatscap2.core.App
import com.garnedex.whatscap2.core.Constants
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.JsonObject

import org.json.JSONObject
import org.jetbrains.anko.sdk25.coroutines.onClick

class LoginActivity : AppCompatActivity(){

    /**
     * Set to true when the page sends backable=true and back to false after one WebView back step;
     * onBackPressed branches on it.
     */
    private var isDisplayAsUp:Boolean = false

    lateinit var loginWebView:WebView

    lateinit var progressBar:ProgressBar

    /**
     * Assigned only when a facebook_login URL is intercepted; onActivityResult forwards every
     * result to it.
     */
    lateinit var callbackManager:CallbackManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Init Views
        loginWebView = findViewById(R.id.webView) as WebView

        val toolBar:Toolbar = findViewById(R.id.toolBar) as Toolbar

        // The progress bar is looked up inside the toolbar, not in the activity layout.
        progressBar = toolBar.findViewById(R.id.progressBar) as ProgressBar

        val cacnelBtn:ImageView = toolBar.findViewById(R.id.cancelBtn) as ImageView
        // Routing the cancel button through onBackPressed gives it the same up-versus-close
        // behaviour as the hardware back key.
        cacnelBtn.onClick {
            onBackPressed()
        }

        // INIT webView
        initWebView()
    }

    fun initWebView(){
        val webSettings = loginWebView.settings
        webSettings.javaScriptEnabled = true

        // Remote WebView debugging is switched on only for debuggable builds on API 19 or higher.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true)


        // The WebView stays hidden until the request URL finishes loading and fades in.
        loginWebView.visibility = View.INVISIBLE
        progressBar.progress = 0

        loginWebView.webChromeClient = object:WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                Utils.log(newProgress)
                // At 100 the bar is only faded to alpha 0; it stays in the layout.
                runOnUiThread {

                    progressBar.progress = newProgress

                    if(newProgress == 100){
                        progressBar.animate().alpha(0f).start()
                    }
                }

            }
        }

        loginWebView.webViewClient = object: WebViewClient(){

                /**
                 * This method will get webView Requests
                 * And use this method to override all special urls and commands
                 */
                override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                    if(url.startsWith(LOGIN_SUCCESS)){
                        // Returning true here consumes the URL without logging in when the current
                        // page is not on the login host.
                        if(!isFromLoginHost(view)) return true
                        Utils.log(url)

                        val token = url.substring(url.indexOf("token=")+"token=".length, url.lastIndexOf("&"))
                        val userId = url.substring(url.indexOf("userId=")+"userId=".length)
                        /********************************************************************************/
                        // HANDLE App TEMP login
                        App.handleTempLogin(userId, token)

                        /********************************************************************************/
                        // FETCH more details from user using whoAmI
                        MeApi.whoAmI(object:WhoAmIResponse{
                            override fun onSuccess(userObj: JsonObject) {

                                // The Gson JsonObject is converted to an org.json JSONObject
                                // through its string form; this success path is the only place the
                                // activity finishes with RESULT_OK.
                                App.handleLogin(JSONObject(userObj.toString()), token)

                                setResult(Activity.RESULT_OK)
                                finish()
                            }

                            // On error the activity stays open and only the interface's default
                            // handling runs.
                            override fun onError(error: ApiError) {
                                super.onError(error)
                            }
                        })
                        return true
                    }
                    // FB LOGIN REQUEST
                    else if(url.startsWith(LOGIN_FACEBOOK)) {
                        // A fresh CallbackManager is created for each request and registered with
                        // the LoginManager singleton; its results arrive through onActivityResult.
                        callbackManager = CallbackManager.Factory.create()
                        LoginManager.getInstance().registerCallback(callbackManager, object: FacebookCallback<LoginResult> {
                            override fun onSuccess(loginResult:LoginResult) {

                                var accessToken = loginResult.accessToken

                                // The token is placed inside single quotes in a javascript: URL
                                // that calls fbMobileCallback on the page.
                                val fbLoginToken = accessToken.token

                                /**
                                 * Need to callback javascript with the access token received after login
                                 */
                                loginWebView.loadUrl("javascript:window.\$\$w5m.fbMobileCallback('$fbLoginToken')")

                            }

                            override fun onCancel() {
                                // A cancelled Facebook login is only logged; the page receives no
                                // callback.
                                Utils.log("USER CANCELED")
                            }

                            override fun onError(exception:FacebookException?) {

                                Utils.log(exception)
                                // TODO:
                                //  show some error message
                            }
                        })

                        // Only the email read permission is requested.
                        LoginManager.getInstance().logInWithReadPermissions(this@LoginActivity, arrayListOf("email"))
                        return true
                    }

                    else if(url.startsWith(ACTION_ROUTECHANGE)){
                        val command:String = url.substring(ACTION_ROUTECHANGE.length+1)
                        val action = command.substring(0, command.lastIndexOf("="))
                        val value = command.substring(command.indexOf("=")+1)

                        when(action){
                            ACTION_BACKABLE -> {
                                // Only "true" acts; "false" changes nothing here, and the icon
                                // returns to cancel only through onBackPressed.
                                if(value == "true") displayBackAsUpNavigation()
                            }
                        }
                        return true
                    }

                    else return false
                }

                override fun onPageFinished(view: WebView?, url: String) {
                    super.onPageFinished(view, url)

                    // The fade-in runs only for the exact request URL, so later pages with other
                    // URLs do not restart it.
                    if(url.equals(getRequestURL())) {
                        val fadein = AlphaAnimation(0f, 1f)
                        fadein.interpolator = DecelerateInterpolator()

                        fadein.duration = 500
                        fadein.setAnimationListener(object:Animation.AnimationListener{
                            override fun onAnimationRepeat(animation: Animation?) {
                            }

                            override fun onAnimationEnd(animation: Animation?) {
                                // Visibility is set when the animation ends.
                                view?.visibility = View.VISIBLE
                            }

                            override fun onAnimationStart(animation: Animation?) {
                            }
                        })

                        view?.startAnimation(fadein)
                    }
                }
            }

        Utils.log(getRequestURL())
        // Loading starts only after both clients are attached, so the first progress and
        // page-finished events are handled.
        loginWebView.loadUrl(getRequestURL())
    }



    fun displayBackAsUpNavigation(){
        isDisplayAsUp = true

        // This finds the same cancel button that onCreate looked up through the toolbar.
        val cacnelBtn:ImageView = findViewById(R.id.cancelBtn)
        cacnelBtn.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_keyboard_arrow_left_black))
    }

    fun displayBackAsCancel(){
        isDisplayAsUp = false

        val cacnelBtn:ImageView = findViewById(R.id.cancelBtn)
        cacnelBtn.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_clear_black))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun getRequestURL(): String {
        return Constants.LOGIN_HOST_URL+ LOGIN_BASE +"#FROMAPPANDR"+":"+ App.getUUID()+ ":wcoapp_and"
    }

    private fun isFromLoginHost(view: WebView?): Boolean {
        // A missing page URL or host counts as not being on the login host.
        val current = view?.url ?: return false
        val loginUri = Uri.parse(Constants.LOGIN_HOST_URL)
        val pageUri = Uri.parse(current)
        val pageHost = pageUri.host ?: return false
        // Host and scheme are compared case-insensitively; port and path are not checked.
        return pageHost.equals(loginUri.host, ignoreCase = true) &&
                pageUri.scheme.equals(loginUri.scheme, ignoreCase = true)
    }

    override fun onBackPressed() {
        if(!isDisplayAsUp)
            super.onBackPressed()
        else{
            // One WebView back step resets the icon to cancel, so the next press closes the
            // activity even if more history remains.
            loginWebView.goBack()
            displayBackAsCancel()
        }
    }

    companion object {

        /**
         * Compared against the action part of a route_change command.
         */
        val ACTION_BACKABLE = "backable"

        private val WHATSCAP_SCHEME = "wc2app://"

        var LOGIN_SUCCESS = "wc2app://login_success"
            private set
        private val LOGIN_BASE = "/login"
        var LOGIN_FACEBOOK = "wc2app://facebook_login"
            private set

        var ACTION_ROUTECHANGE = "wc2app://route_change"
            private set

        // Build the app URLs from the shared scheme
        init {
            // The setters are private, so only this companion changes these URLs; init rebuilds
            // them from WHATSCAP_SCHEME with the same values as their initializers.
            LOGIN_SUCCESS = WHATSCAP_SCHEME + "login_success"
            LOGIN_FACEBOOK = WHATSCAP_SCHEME + "facebook_login"
            ACTION_ROUTECHANGE = WHATSCAP_SCHEME + "route_change"
        }
    }
}
