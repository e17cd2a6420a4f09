/*
 * Hosts a WebView that loads the URL passed in the EXTRA_URL extra and shows each loaded page's
 * title centred in the action bar. The WebViewClient sends mailto:, tel:, YouTube and Google Play
 * links to outside apps through startExternal and loads every other link in place. The
 * loadingFinished and redirect flags track whether a load is still running. The progress bar is
 * shown when a load starts and hidden when a page finishes, through Runnables posted to _Handler.
 * The WebView is paused through reflection on pause, back and home, and resumed in onResume.
 */
package com.garnedex.whatscap2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;

public class CommonWebActivity extends _AbstractMenuActivity
{

	/**
	 * Intent extra key for the URL to open; without it the activity shows an empty WebView.
	 */
	public static final String EXTRA_URL = "EXTRA_URL";

	WebView wbView;

	View processBar;
	/**
	 * False from the moment a load starts until a page finishes with no pending redirect; starts
	 * true because nothing is loading yet.
	 */
	boolean loadingFinished = true;
	/**
	 * Set when a link is followed while a load is still running, so the next onPageFinished
	 * belongs to an intermediate page and must not mark loading as done.
	 */
	boolean redirect = false;

	String strUrl;
	
	LayoutInflater inflater;

	@Override
	public void onBackPressed()
	{
		// Pause the WebView before the default back handling; with no WebView only the default
		// runs.
		if (wbView != null)
		{
			toggleWebViewState(true);
			super.onBackPressed();
		} else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (getIntent().getExtras() != null)
		{
			strUrl = getIntent().getExtras().getString(CommonWebActivity.EXTRA_URL);
		}
		// buildLayout must run first because it assigns wbView; calling loadUrl before it would
		// throw a NullPointerException.
		buildLayout();
		if (strUrl != null)
		{
			wbView.loadUrl(strUrl);
		}
	} // End of public void onCreate(Bundle savedInstanceState)

	@Override
	public void onPause()
	{
		super.onPause();
		toggleWebViewState(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		toggleWebViewState(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == android.R.id.home)
		{
			if (wbView != null)
			{
				toggleWebViewState(true);
			}
			finish();
		} else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	// Calls WebView.onPause / onResume through reflection; failures are ignored
	private void toggleWebViewState(boolean isPause){
		try
		{
			Class webview = Class.forName("android.webkit.WebView");
			// A null parameter-type array selects the no-argument onPause or onResume; if wbView
			// is null, invoke throws and the catch swallows it.
			Method webmetod = webview.getMethod(isPause? "onPause" : "onResume", (Class[]) null);
			webmetod.invoke(wbView, (Object[]) null);
		}
		catch (Exception x)
		{
		}
	}
	
	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.activity_webview);

		if (actionBar != null)
		{
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
			        | ActionBar.DISPLAY_SHOW_CUSTOM);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
			        Gravity.CENTER);

			TextView txtTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);
			// Blank until onPageFinished replaces it with the page title.
			txtTitle.setText("");
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, param);

			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);

		}

		processBar = findViewById(R.id.ProcessBar);

		processBar.setVisibility(View.GONE);

		wbView = (WebView) findViewById(R.id.webView);

		wbView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		wbView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				_Handler.post(new _StopLoading());

				// Example: page A is loading (loadingFinished false) and a link to B is followed,
				// so redirect becomes true; A's finish leaves loadingFinished false and clears
				// redirect, and only B's finish sets loadingFinished true.
				if (redirect == false)
				{
					loadingFinished = true;
				}

				if (loadingFinished == false || redirect == true)
				{
					redirect = false;
				}
				
				
				if (actionBar != null)
				{
					View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
					ActionBar.LayoutParams param = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
					        Gravity.CENTER);

					TextView txtTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);
					txtTitle.setText(view.getTitle());
					actionBar.setDisplayShowCustomEnabled(true);
					actionBar.setCustomView(vwCustom, param);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				loadingFinished = false;
				_Handler.post(new _StartLoading());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{

				if (url.startsWith("mailto:"))
				{
					// Strips the scheme and any query, e.g. "mailto:name?subject=Hi" gives "name",
					// which becomes the only EXTRA_EMAIL recipient.
					String strEmail = url.replaceAll("mailto:", "");
					if (strEmail.indexOf('?') >= 0)
					{
						strEmail = strEmail.substring(0, strEmail.indexOf('?'));
					}
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					String emails[] =
					{ strEmail };
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
					emailIntent.setType("text/html");
					startExternal(emailIntent);
				} else if (url.startsWith("tel:"))
				{
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(uri);
					startExternal(intent);
				} else if (url.toLowerCase().startsWith("http://m.youtube.com/") || url.toLowerCase().startsWith("http://www.youtube.com")
				        || url.toLowerCase().startsWith("https://m.youtube.com/") || url.toLowerCase().startsWith("https://www.youtube.com"))
				{
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startExternal(it);
				} else if (url.toLowerCase().startsWith("https://play.google.com/") || url.toLowerCase().startsWith("http://play.google.com"))
				{
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startExternal(it);
				} else
				{

					// A link followed while the previous load is still running counts as a
					// redirect (see onPageFinished).
					if (loadingFinished == false)
					{
						redirect = true;
					}

					loadingFinished = false;

					processBar.setVisibility(View.VISIBLE);

					// The page is loaded here by hand; returning true below stops the WebView from
					// also loading the URL itself, in every branch.
					view.loadUrl(url);
				}
				return true;
			}
		});

		wbView.getSettings().setJavaScriptEnabled(true); // enable javascript
		wbView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		wbView.getSettings().setUseWideViewPort(true);
		wbView.getSettings().setSupportZoom(true);

		wbView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Initial scale is given in percent, so pages start at 30% to fit more of a wide page.
		wbView.setInitialScale(30); // try to fit webpage

		wbView.setWebChromeClient(new WebChromeClient()
		{
			
			@Override
			public boolean onJsConfirm(android.webkit.WebView view, String url, String message,
					android.webkit.JsResult result)
            {
				return super.onJsConfirm(view, url, message, result);
            }
			
			@Override 
			public boolean onJsAlert(WebView view, String url , String message , final JsResult result){
				return super.onJsAlert(view, url, message, result);
			} 
			
			@Override 
			public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, JsPromptResult result){
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
			
			
		});
		
	} // buildLayout

	@Override
	protected void initData()
	{

	}

	@Override
	protected void checkCompleted()
	{

	}

	private void startLoading()
	{
		processBar.setVisibility(View.VISIBLE);
	}

	private void stopLoading()
	{
		processBar.setVisibility(View.GONE);
	}

	private void startExternal(Intent intent)
	{
		// If no app can handle the intent, the link is silently ignored.
		try
		{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	/**
	 * Wraps stopLoading so it can be posted to _Handler.
	 */
	private class _StopLoading implements Runnable
	{
		@Override
		public void run()
		{
			stopLoading();
		}
	}

	private class _StartLoading implements Runnable
	{
		@Override
		public void run()
		{
			startLoading();
		}
	}

}
