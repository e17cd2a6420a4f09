package com.garnedex.whatscap2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Runs the Java app's screens in a test: waits for the server's answers on the worker threads, finds and clicks rows. */
final class JavaAppRun {
	private JavaAppRun() {
	}

	/**
	 * Runs the main looper until the condition holds (the takers answer on their own threads), the
	 * clock going on by 20 ms (a frame or so) a turn.
	 */
	static void until(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 60_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the images still loading, so that none is decoded after the test. */
	static void settle() {
		until(() -> com.androidquery.callback.AbstractAjaxCallback.getActiveCount() == 0);
	}

	static <T extends Activity> T start(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The next activity the given one started, set up with its intent. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> c) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = shadowOf(from).getNextStartedActivity();
		if (i == null || !c.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("started " + i + ", not " + c.getSimpleName());
		return start(c, i);
	}

	static boolean hasText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	/** Position of the first row of the list that shows the text, or -1. */
	static int row(AdapterView<?> list, String text) {
		ListAdapter a = (ListAdapter) list.getAdapter();
		if (a == null) return -1;
		for (int i = 0; i < a.getCount(); i++)
			if (hasText(a.getView(i, null, list), text)) return i;
		return -1;
	}

	/** The view of the list's i-th row after its header rows. */
	static View rowView(android.widget.ListView list, int i) {
		int h = list.getHeaderViewsCount();
		return list.getAdapter().getView(h + i, null, list);
	}

	/** The number of the list's rows between its header and footer rows. */
	static int rowCount(android.widget.ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static void clickRow(AdapterView<?> list, String text) {
		int i = row(list, text);
		if (i < 0) throw new AssertionError("no row " + text);
		ListAdapter a = (ListAdapter) list.getAdapter();
		list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
	}

	/** The Java app's start: MainActivity once its drawer menu lists the categories. */
	static MainActivity main() {
		MainActivity main = start(MainActivity.class, null);
		until(() -> main.findViewById(R.id.lvMenu) != null && row(main.findViewById(R.id.lvMenu), "改字幕") >= 0);
		return main;
	}

	/** The fragments of the activity that are of the class, in the order they were added. */
	static <F> java.util.List<F> fragments(android.support.v4.app.FragmentActivity a, Class<F> c) {
		java.util.List<F> out = new java.util.ArrayList<>();
		for (Object f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) out.add(c.cast(f));
		return out;
	}

	/** A user who logged in on an earlier run: the stored id and token. */
	static void loggedIn(String userId, String token) {
		ResourceTaker rat = ResourceTaker.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		rat.setUserId(userId);
		rat.setUserToken(token);
	}

	/** The body of a GET on one of the Java app's hosts (through the replacement server). */
	static byte[] get(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	static String http(String url) throws java.io.IOException {
		return new String(get(url), java.nio.charset.StandardCharsets.UTF_8);
	}
}
