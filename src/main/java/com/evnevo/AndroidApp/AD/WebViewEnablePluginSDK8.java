/*
 * Overrides enablePlugin to set the WebView's plugin state to ON through its settings, using the
 * view the constructor hands to the base class.
 */
package com.evnevo.AndroidApp.AD;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Turns plugins on with no platform check: it fails verification below API level 8, where
 * WebViewEnablePlugin is used instead.
 */
public class WebViewEnablePluginSDK8 extends WebViewEnablePlugin {

	protected WebViewEnablePluginSDK8(WebView wv) {
		super(wv);
	}

	@Override
	public void enablePlugin() {
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
}
