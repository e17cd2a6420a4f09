/*
 * Gives each job test a fresh StubServer, which the app's requests reach as an http proxy, plus
 * helpers that act as a user would. Most helpers rest on until, which steps the main looper in
 * frames through Screens until a condition holds. Answers arrive on worker threads, so tests poll
 * rather than assert at once. startMain and home go through JavaAppStart, next and facebookLogsIn
 * take the intents an activity started, find, row and scrollTo search the shown view tree, and
 * dialog picks an activity's newest shown alert.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AbstractAjaxCallback;
import com.garnedex.whatscap2.util.SocialUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import start.JavaAppStart;
import start.Screens;
import stubserver.StubServer;

/**
 * What the Java app's job tests share: a fresh replacement server per test answering the app's
 * hosts (as the http proxy), the start from the launcher (JavaAppStart), waiting for the answers
 * that arrive on worker threads (Screens), and a user's steps: the drawer's items, rows found by
 * their caption (scrolled to), dialogs answered, the next activity opened, what the server holds.
 */
public abstract class JavaJobBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		server.useAsHttpProxy();
	}

	/** The app's workers finish first: no late answer reaches the next test's screens. */
	@After
	public void stopServer() {
		untilTheWorkersEnd();
		server.stop();
	}

	static void untilTheWorkersEnd() {
		// Workers count as done when the AQuery callback count is zero and no live thread has a
		// class whose name starts with com.evnevo. or com.garnedex.; plain Thread instances do not
		// count.
		until("the workers", () -> AbstractAjaxCallback.getActiveCount() == 0 && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().startsWith("com.evnevo.") || t.getClass().getName().startsWith("com.garnedex.")));
	}

	/** Takes the steps and fails if a worker thread threw meanwhile (on a device that ends the app), once the workers have ended. */
	static void noWorkerThrows(Runnable steps) {
		// The handler runs on the worker threads while the test thread reads the list, so the list
		// must be thread-safe.
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replacing the default handler collects every worker's throwable; the finally block puts
		// the previous handler back even when a step fails.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			steps.run();
			untilTheWorkersEnd();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with "[]" makes a failure print every throwable that was caught.
		assertEquals("[]", thrown.toString());
	}

	/** Runs the main looper in frames (clock, drawing) until the condition holds, or fails after 20 s. */
	static void until(String what, BooleanSupplier done) {
		if (!Screens.INSTANCE.idleUntil(20000, done::getAsBoolean)) fail("waited in vain for " + what);
	}

	/** The program's start: MainActivity from the launcher, once its start-up loads and home lists have their answers. */
	MainActivity startMain() {
		MainActivity main = JavaAppStart.launch(server).get();
		JavaAppStart.home(main);
		return main;
	}

	/** The start of a first run, its questions answered: the interstitial ad closed, the adult filter off. */
	MainActivity home() {
		MainActivity main = startMain();
		JavaAppStart.firstRun(main, false);
		return main;
	}

	/** An activity opened by the intent, created and shown. */
	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup creates, starts and resumes the activity and makes it visible, so its views are
		// laid out.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The app's activity that the manifest offers for another app's intent, opened by it. */
	static <T extends Activity> T openFor(Intent intent, Class<T> c) {
		// Resolves the intent through the manifest, then opens the match with the intent made
		// explicit; the AssertionError means the manifest offers no such activity for it.
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0))
			if (r.activityInfo.name.equals(c.getName())) return open(c, intent.setClassName(r.activityInfo.packageName, r.activityInfo.name));
		throw new AssertionError("no " + c.getSimpleName() + " for " + intent);
	}

	/** The activity that from started last, once started, created and shown. */
	static <T extends Activity> T next(Activity from, Class<T> c) {
		// A one-slot array, because the lambda cannot assign a local; once it is filled, polling
		// stops.
		Intent[] started = {null};
		until(c.getSimpleName() + " to start", () -> {
			// Each call takes an intent off the started queue, so intents for other classes that
			// come before the wanted one are consumed and lost.
			Intent i = started[0] == null ? shadowOf(from).getNextStartedActivity() : null;
			if (i != null && c.getName().equals(i.getComponent().getClassName())) started[0] = i;
			return started[0] != null;
		});
		// The started intent only records the start; open builds a new activity from it.
		return open(c, started[0]);
	}

	/** Opens the drawer and taps its item with that name, once the menu lists it. */
	static void menu(Activity a, String name) {
		ListView menu = a.findViewById(R.id.lvMenu);
		int[] at = {-1};
		until("the menu item " + name, () -> {
			// The adapter may be null or empty until the menu's data arrives, so each frame checks
			// it again; at[0] keeps the first match.
			for (int i = 0; menu.getAdapter() != null && i < menu.getAdapter().getCount(); i++)
				if (at[0] < 0 && hasText(menu.getAdapter().getView(i, null, menu), name)) at[0] = i;
			return at[0] >= 0;
		});
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // its slide stalls under Robolectric
		// The click passes the row's view, position and item id, as the list itself would.
		menu.performItemClick(menu.getAdapter().getView(at[0], null, menu), at[0], menu.getAdapter().getItemId(at[0]));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean hasText(View v, String text) {
		// contentEquals compares any CharSequence, styled text included, by its characters.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Taps the view shown with the text in the topmost window that shows it. */
	static void tap(String text) {
		Screens.INSTANCE.tap(text);
	}

	/** The texts shown in every window. */
	static List<String> texts() {
		return Screens.INSTANCE.texts();
	}

	/** The texts shown in the activity's window. */
	static List<String> texts(Activity a) {
		return Screens.INSTANCE.textsOf(a.getWindow().getDecorView());
	}

	/** The first shown view with that id (any, for View.NO_ID) and text (any, for null) under the activity's window. */
	static View find(Activity a, int id, String text) {
		return find(a.getWindow().getDecorView(), id, text);
	}

	static View find(View v, int id, String text) {
		// View.NO_ID and null act as wildcards; a given text matches only TextViews with exactly
		// that content.
		return find(v, x -> (id == View.NO_ID || x.getId() == id) && (text == null || x instanceof TextView && text.contentEquals(((TextView) x).getText())));
	}

	/** The first shown view under v that matches. */
	static View find(View v, Predicate<View> match) {
		// Searches depth first, each parent before its children, so the first match is the highest
		// in the tree; views that are not shown never match.
		if (v.isShown() && match.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), match);
				if (r != null) return r;
			}
		return null;
	}

	/** The photo row with that caption, once shown (scrolled to). */
	static View row(Activity a, String caption) {
		return row(a.getWindow().getDecorView(), caption);
	}

	static View row(View root, String caption) {
		// The row is taken to be the caption view's direct parent.
		return (View) scrollTo(root, "the row " + caption, v -> v.getId() == R.id.txtQuote && caption.contentEquals(((TextView) v).getText())).getParent();
	}

	/** Scrolls the list under root down a row at a time until a view that matches shows. */
	static View scrollTo(View root, String what, Predicate<View> match) {
		until(what, () -> {
			if (find(root, match) != null) return true;
			// Only a list with the platform's list id is scrolled; without one, the wait just
			// polls until the view shows or time runs out.
			ListView list = (ListView) find(root, android.R.id.list, null);
			// Selecting the row after the first visible one moves down one row per frame, and
			// scrolling stops once the last row is visible. For example, with rows 0..4 of 10
			// visible, row 1 is selected and the next frame shows rows 1..5.
			if (list != null && list.getLastVisiblePosition() < list.getCount() - 1) list.setSelection(list.getFirstVisiblePosition() + 1);
			return false;
		});
		return find(root, match);
	}

	/** The position of a row in its list. */
	static int position(View row) {
		View v = row;
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return ((ListView) v.getParent()).getPositionForView(v);
	}

	/** The view of the list's i-th row after its header rows. */
	static View rowView(ListView list, int i) {
		// With one header row, i = 0 asks the adapter for position 1.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** The number of the list's rows between its header and footer rows. */
	static int rowCount(ListView list) {
		// With one header, one footer and twelve adapter rows, this gives 10.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The captions of the photo rows shown, top first. */
	static List<String> captions(ListView list) {
		List<String> out = new ArrayList<>();
		// Reads only the child views the list has laid out, so rows scrolled away or not yet drawn
		// are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView quote = list.getChildAt(i).findViewById(R.id.txtQuote);
			if (quote != null && quote.isShown()) out.add(quote.getText().toString());
		}
		return out;
	}

	/** The page a ViewPager shows (the child at its scroll position) once it has moved to the item. */
	static View page(ViewPager pager, int item) {
		// false skips the smooth scroll, which would need frames to settle.
		pager.setCurrentItem(item, false);
		View[] shown = {null};
		until("page " + item, () -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getCurrentItem() == item && pager.getChildAt(i).getLeft() == pager.getScrollX()) shown[0] = pager.getChildAt(i);
			return shown[0] != null;
		});
		return shown[0];
	}

	/** The fragments of the activity that are of the class, in the order they were added. */
	static <F> List<F> fragments(FragmentActivity a, Class<F> c) {
		List<F> out = new ArrayList<>();
		for (Object f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) out.add(c.cast(f));
		return out;
	}

	/** Clicks the view with that id in the row. */
	static void click(View row, int id) {
		View v = row.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether a loading dialog shows. */
	static boolean loading() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** The alert of a shown last that still shows (loading dialogs aside), once there is one. */
	static AlertDialog dialog(Activity a) {
		AlertDialog[] found = {null};
		// Polled each frame, because the alert may show only after an answer arrives.
		until("a dialog", () -> (found[0] = shownAlert(a)) != null);
		return found[0];
	}

	private static AlertDialog shownAlert(Activity a) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Goes newest first, so the alert shown last wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			Context c = d.getContext();
			while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
			// ProgressDialog extends AlertDialog, so it must be excluded explicitly.
			if (c == a && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		return null;
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button of an alert once it has shown (its listener runs from the main looper). */
	static void press(AlertDialog d, int which) {
		// The first idle lets the show finish so the button exists; the second lets the listener
		// and what it posts run.
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ResourceTaker rat() {
		return ResourceTaker.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A stored email login, as LoginActivity leaves it (seed user 1001). */
	static void loggedIn() {
		rat().setUserEmail("ming@example.com");
		rat().setUserToken("jtoken-1001");
		rat().setUserId("1001");
	}

	/** The settings screen, as the main menu opens it once the start has loaded. */
	static SettingActivity openSettings(MainActivity main) {
		// Calls the activity's menu handler directly with an item carrying the settings id,
		// without showing a menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingActivity settings = next(main, SettingActivity.class);
		// Waits for the settings to load and for the progress dialog to close.
		until("the settings", () -> settings.settingResponse != null && !loading());
		return settings;
	}

	/** The Facebook social connection (logged in when it has a connection id). */
	static SocialUtil social() {
		return SocialUtil.getInstance(RuntimeEnvironment.getApplication(), rat());
	}

	/** The user logs in on the Facebook login screen that a started last (the stand-in answers at once); its result comes back to a. */
	static void facebookLogsIn(Activity a) {
		ShadowActivity.IntentForResult[] started = {null};
		until("the Facebook login screen", () -> {
			// Polls the queue of activities started for a result, dropping the others, until the
			// login screen appears.
			ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
			if (i != null && i.intent.getComponent().getClassName().equals(com.facebook.LoginActivity.class.getName())) started[0] = i;
			return started[0] != null;
		});
		// Feeds RESULT_OK with no data to a under the login's request code, as if the login screen
		// had finished.
		shadowOf(a).callOnActivityResult(started[0].requestCode, Activity.RESULT_OK, null);
	}

	/** The body of a request to one of the Java app's hosts (the replacement server). */
	static byte[] fetch(String method, String url) {
		try {
			// The connection goes through the proxy set in startServer, so the app's host names
			// reach the server.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method);
			// getInputStream throws an IOException on an error status such as 404, which then
			// fails the test as an unchecked exception.
			try (InputStream in = c.getInputStream()) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			// Unchecked, so these helpers can be used inside the lambdas given to until.
			throw new UncheckedIOException(e);
		}
	}

	static String ask(String method, String url) {
		return new String(fetch(method, url), StandardCharsets.UTF_8);
	}

	/** A photo in the gallery: a blue 400x300 picture. */
	static Uri galleryPhoto() throws IOException {
		Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// 0xFF1E88E5 is the opaque form of the 0x1E88E5 that the tests count.
		b.eraseColor(0xFF1E88E5);
		// Saved as PNG at full quality, so the colour comes back unchanged; each call rewrites the
		// same file.
		File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/** How many of the bitmap's pixels are near the colour. */
	static int pixels(Bitmap b, int rgb) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++) {
				int p = b.getPixel(x, y), d = 0;
				// Shifts of 0, 8 and 16 compare the blue, green and red bytes, and alpha is
				// ignored. For example, pixel 0x2A90F0 against 0x1E88E5 differs by 12, 8 and 11,
				// so d is 12.
				for (int s = 0; s < 24; s += 8) d = Math.max(d, Math.abs((p >> s & 255) - (rgb >> s & 255)));
				// A pixel counts only when no channel is off by 40 or more.
				if (d < 40) n++;
			}
		return n;
	}
}
