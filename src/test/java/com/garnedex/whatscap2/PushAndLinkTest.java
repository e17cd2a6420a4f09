/*
 * Checks what reaches the Java app from outside its screens: push registration at start, a push
 * message turned into a notification and a dialog, pushes that name an action or none, deep links
 * through ApplinkActivity, and the in-app web page. Robolectric runs no started service by itself,
 * so the push test idles the main looper and builds the service from the intent the receiver
 * started. Each following activity is opened from the intent the previous one started. The web
 * tests call the page's WebViewClient directly to see how a link is handled.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What reaches the Java app from outside: push registration and messages, links, web pages. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLinkTest extends JavaJobBase {
	@Test
	public void pushRegistration() {
		startMain();
		// Registration counts as done once the stored id begins with local-; the empty default
		// does not.
		until("the registration", () -> RuntimeEnvironment.getApplication().getSharedPreferences("PREFS_GCMSETTING_NAME", 0)
				.getString("PREF_GCM_REGISTERID", "").startsWith("local-"));
	}

	@Test
	public void receivePush() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast carries a title, a message and a payload naming a category action with id
		// 2, which later opens as the 電影 category.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("ttl", "新圖").putExtra("msg", "電影有新圖").putExtra("payload", "act=cat;id=2;sound=1");
		app.sendBroadcast(message);
		// Idling the main looper lets the receiver run and queue its service start before that
		// intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		// The service is created from the exact intent the receiver started and given one start
		// command, with flags 0 and start id 1.
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		// The notification must name a channel that the manager has registered.
		assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);

		// The dialog opens from the intent saved in the notification's content PendingIntent, as a
		// tap on the notification would.
		GCMDialog dialog = open(GCMDialog.class, shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("電影有新圖", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		dialog.findViewById(R.id.btnOk).performClick();
		// Confirming the dialog clears the notification.
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		MainActivity main = next(dialog, MainActivity.class);
		// The title is passed through String.valueOf, so a null title before the category loads
		// compares as unequal instead of throwing.
		until("the category", () -> "電影".equals(String.valueOf(main.getSupportActionBar().getTitle())));
	}

	/** A push names a feature by its short name too ("feat"); the start opens the feature's camera. */
	@Test
	public void pushForAFeature() {
		Intent shown = new Intent(RuntimeEnvironment.getApplication(), GCMDialog.class).putExtra(GCMDialog.EXTRA_ACTION, "feat")
				.putExtra(GCMDialog.EXTRA_ACTIONVALUE, "1");
		GCMDialog dialog = open(GCMDialog.class, shown);
		dialog.findViewById(R.id.btnOk).performClick();
		MainActivity main = next(dialog, MainActivity.class);
		Intent[] camera = {null};
		// The camera may start only after main has loaded. Each poll takes the next started
		// activity and keeps it for the check below.
		until("the camera", () -> (camera[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(CameraTakeActivity.class.getName(), camera[0].getComponent().getClassName());
	}

	/** A push without an action: its OK button opens the app. */
	@Test
	public void pushWithoutAnActionOpensTheApp() {
		Intent shown = new Intent(RuntimeEnvironment.getApplication(), GCMDialog.class).putExtra(GCMDialog.EXTRA_DESCRIPTION, "新圖");
		GCMDialog dialog = open(GCMDialog.class, shown);
		dialog.findViewById(R.id.btnOk).performClick();
		// With no action, the OK button's checked effect is the activity it starts, which must be
		// MainActivity.
		Intent started = shadowOf(dialog).getNextStartedActivity();
		assertTrue(started != null);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void deepLinkToATag() {
		// The path carries the tag id 3 and a percent-encoded name; the tag's photos include
		// 星期一嘅我.
		ApplinkActivity link = open(ApplinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("whatscap://tag/3/%E6%98%8E%E6%98%9F")));
		MainActivity main = next(link, MainActivity.class);
		until("the tag's photos", () -> find(main, R.id.txtQuote, "星期一嘅我") != null);
	}

	@Test
	public void deepLinkWithAStrayPercentInTheName() {
		// 100% ends in a percent sign with no hex digits after it, which no percent decoder can
		// read. The test only requires that the main screen still starts.
		ApplinkActivity link = open(ApplinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("whatscap://tag/3/100%")));
		next(link, MainActivity.class);
	}

	@Test
	public void inAppWebPage() {
		MainActivity main = startMain();
		// The page's intent comes from the app's own helper, so the web activity gets what the app
		// itself would send.
		Intent page = rat().getIntentOpenURL(main, "http://www.example.com/");
		CommonWebActivity web = open(CommonWebActivity.class, page);
		WebView view = web.findViewById(R.id.webView);
		assertEquals("http://www.example.com/", shadowOf(view).getLastLoadedUrl());
		// The progress bar hides only after the page-loaded callbacks run and the looper is idled.
		shadowOf(view).performSuccessfulPageLoadClientCallbacks();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(android.view.View.GONE, web.processBar.getVisibility());
		// a page's own links load in place; a phone number goes to the dialer
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://www.example.com/about"));
		assertEquals("http://www.example.com/about", shadowOf(view).getLastLoadedUrl());
		// The return value is not checked here; the started dial intent is.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:12345678");
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// Handing the number to the dialer leaves the page open.
		assertFalse(web.isFinishing());
	}

	@Test
	public void phoneLinkOnADeviceWithoutADialer() {
		MainActivity main = startMain();
		CommonWebActivity web = open(CommonWebActivity.class, rat().getIntentOpenURL(main, "http://www.example.com/"));
		WebView view = web.findViewById(R.id.webView);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app takes a dial intent
		// Even with no dialer, the tel link is reported as handled and the page stays open.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "tel:12345678"));
		assertFalse(web.isFinishing());
	}
}
