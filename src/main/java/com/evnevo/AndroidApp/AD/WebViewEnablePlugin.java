/*
 * Turns on WebView plugin support, trying WebViewEnablePluginSDK8 first and falling back to this
 * class when that raises VerifyError, in which case plugins are enabled only on FROYO or later.
 */
package com.evnevo.AndroidApp.AD;

import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewEnablePlugin {

    protected WebView wv = null;

    protected WebViewEnablePlugin(WebView wv) {
        this.wv = wv;
    }

    public void enablePlugin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            WebSettings ws = wv.getSettings();
            ws.setPluginState(WebSettings.PluginState.ON);
        }
    }

    public static void enablePlugin(WebView wv) {
        try {
            WebViewEnablePluginSDK8 wv8 = new WebViewEnablePluginSDK8(wv);
            wv8.enablePlugin();
        } catch (VerifyError e) {
            WebViewEnablePlugin wvp = new WebViewEnablePlugin(wv);
            wvp.enablePlugin();
        }
    }

}
