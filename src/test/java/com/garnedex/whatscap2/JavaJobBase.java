package com.garnedex.whatscap2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.AndroidApp.gcm.GCMRegister;
import com.facebook.Session;
import com.garnedex.whatscap2.util.SocialUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * What the Java app's account, settings, social-connect and push/link job tests share: a fresh
 * replacement server per test with the app's hosts proxied to it, the app's singletons as at a new
 * run, the start from MainActivity, and waiting for answers that arrive on worker threads.
 */
public abstract class JavaJobBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.useAsHttpProxy();
		// singletons that hold the context and preferences of the test before
		clear(_AbstractResourceTaker.class, "_self");
		clear(GCMRegister.class, "_self");
		clear(SocialUtil.class, "_self");
		Session.setActiveSession(null);
	}

	/** Answers still on their way (now failing) reach the screens of this test, not the next one's start. */
	@After
	public void stopServer() throws InterruptedException {
		server.stop();
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static void clear(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	protected static ResourceTaker rat() {
		return ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper (clock included) until done, or fails after 10 s. */
	protected static void idleUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		boolean ok;
		while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("waited in vain for " + what, ok);
	}


	/** The activity that from started last, built from its intent and shown. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		final Intent[] intent = {null};
		idleUntil(cls.getSimpleName() + " to start", () -> {
			if (intent[0] == null) {
				Intent i = shadowOf(from).getNextStartedActivity();
				if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) intent[0] = i;
			}
			return intent[0] != null;
		});
		return Robolectric.buildActivity(cls, intent[0]).setup().get();
	}

	/** The program's start: the launcher activity, once it has loaded what it starts with. */
	protected static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil("the start", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_menu_container) != null);
		return main;
	}

	/** The settings screen, as the main menu opens it once the start has loaded. */
	protected static SettingActivity openSettings(MainActivity main) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingActivity settings = next(main, SettingActivity.class);
		idleUntil("the settings", () -> settings.settingResponse != null && !loading());
		return settings;
	}

	/** Whether a loading dialog shows. */
	protected static boolean loading() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The alert of a shown last that still shows (loading dialogs aside), once there is one. */
	protected static AlertDialog dialog(Activity a) {
		AlertDialog[] found = {null};
		idleUntil("a dialog", () -> (found[0] = shownAlert(a)) != null);
		return found[0];
	}

	private static AlertDialog shownAlert(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
			if (c == a && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	/** The message of the alert shown last. */
	protected static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** Taps a button of an alert once it has shown (its listener runs from the main looper). */
	protected static void tap(AlertDialog d, int which) {
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stored email login, as LoginActivity leaves it (seed user 1001). */
	protected static void loggedIn() {
		rat().setUserEmail("ming@example.com");
		rat().setUserToken("jtoken-1001");
		rat().setUserId("1001");
	}

	/** The answer of the Java app's hosts to a plain request (fields in the URL, read as plain text). */
	protected static String ask(String method, String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The user logs in on the Facebook login screen that a started last (the stand-in answers at
	 * once); its result comes back to a.
	 */
	protected static void facebookLogsIn(Activity a) {
		ShadowActivity.IntentForResult[] started = {null};
		idleUntil("the Facebook login screen", () -> {
			ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
			if (i != null && i.intent.getComponent().getClassName().equals(com.facebook.LoginActivity.class.getName())) started[0] = i;
			return started[0] != null;
		});
		shadowOf(a).callOnActivityResult(started[0].requestCode, Activity.RESULT_OK, null);
	}

	/** Visible views under root whose text is text. */
	protected static List<TextView> withText(View root, String text) {
		List<TextView> out = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) return out;
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) out.add((TextView) root);
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(withText(((ViewGroup) root).getChildAt(i), text));
		return out;
	}
}
