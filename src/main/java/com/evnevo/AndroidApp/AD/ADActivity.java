/*
 * Builds a full-screen WebView with JavaScript and plugins on, keeps link taps inside it, and
 * loads the address passed in the launching intent's "url" extra.
 */
package com.evnevo.AndroidApp.AD;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of a tapped in-house ad, the "url" extra, inside the app.
 */
public class ADActivity extends Activity {

	protected WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		// Plugins are turned on through WebViewEnablePlugin before the page is loaded below.
		WebViewEnablePlugin.enablePlugin(wv);
		// Links open in this view, not in a browser.
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);
		wv.loadUrl(getIntent().getStringExtra("url"));
	}
}
