package com.garnedex.whatscap2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.util.AQUtility;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.garnedex.whatscap2.util.SocialUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.net.ProxySelector;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Drives the Java app under Robolectric as a user would: a fresh replacement server, the app's
 * singletons dropped (each test has a fresh application), MainActivity started and its home lists
 * loaded, rows found by their caption, the next started activity created.
 */
final class JavaAppDriver {
	private JavaAppDriver() {
	}

	/** A fresh server for the Java hosts and a fresh app state. */
	static StubServer server() throws Exception {
		for (String[] f : new String[][] { { "com.evnevo.AndroidApp._AbstractResourceTaker", "_self" }, { "com.garnedex.whatscap2.util.SocialUtil", "_self" } }) {
			java.lang.reflect.Field fld = Class.forName(f[0]).getDeclaredField(f[1]);
			fld.setAccessible(true);
			fld.set(null, null);
		}
		warmGraphics();
		com.facebook.Session.setActiveSession(null);
		StubServer s = StubServer.start();
		s.useAsHttpProxy();
		aqueryThroughProxy();
		AQUtility.setCacheDir(null);
		return s;
	}

	/**
	 * Loads the native graphics on this (the main) thread: their first load from a worker thread
	 * that decodes an image can abort the JVM (JniConstants: class not found).
	 */
	static void warmGraphics() throws Exception {
		Bitmap b = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawBitmap(b, new Matrix(), new Paint());
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
	}

	/**
	 * AQuery fetches images with Apache HttpClient, whose Android build takes its proxy from the
	 * system properties (ProxySelectorRoutePlanner) while the JVM's httpclient jar does not: its
	 * shared client gets that route planner here, as it has on a device.
	 */
	static void aqueryThroughProxy() throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 15000);
		HttpConnectionParams.setSoTimeout(params, 15000);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		client.setRoutePlanner(new ProxySelectorRoutePlanner(registry, ProxySelector.getDefault()));
		java.lang.reflect.Field fld = AbstractAjaxCallback.class.getDeclaredField("client");
		fld.setAccessible(true);
		fld.set(null, client);
	}

	static ResourceTaker rat() {
		return (ResourceTaker) _AbstractResourceTaker.getRunningInstance();
	}

	/** Idles the main looper until the condition holds (answers come on worker threads). */
	static void waitUntil(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * MainActivity from the launcher, its lists loaded; the interstitial ad over the first-run
	 * filter question closed and the question answered (filter on).
	 */
	static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String question = main.getString(R.string.filter_msg);
		waitUntil("the filter question", () -> ShadowDialog.getShownDialogs().stream()
			.anyMatch(d -> d.isShowing() && d instanceof AlertDialog && question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog) && !question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("a photo row", () -> find(main, R.id.txtQuote, null) != null);
		return main;
	}

	/** The first shown view with that id (and text, when given) under the activity's window or a dialog's. */
	static View find(Activity a, int id, String text) {
		return find(a.getWindow().getDecorView(), id, text);
	}

	static View find(View v, int id, String text) {
		if (v.getId() == id && v.isShown() && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText())))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), id, text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The list row of the photo with that caption, once shown. */
	static View row(Activity a, String caption) {
		waitUntil("the row " + caption, () -> find(a, R.id.txtQuote, caption) != null);
		return (View) find(a, R.id.txtQuote, caption).getParent();
	}

	/** Presses a button of the alert shown last. */
	static void press(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view with that id in the row. */
	static void click(View row, int id) {
		View v = row.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the given one started last, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", i);
		if (!type.getName().equals(i.getComponent().getClassName()))
			fail("started " + i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** The alert dialog (not a progress one) shown last, or null. */
	static AlertDialog alert() {
		AlertDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				last = (AlertDialog) d;
		return last;
	}

	static SocialUtil social() {
		return SocialUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), rat());
	}
}
