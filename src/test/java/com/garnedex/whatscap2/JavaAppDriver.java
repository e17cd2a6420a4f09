package com.garnedex.whatscap2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.garnedex.whatscap2.util.SocialUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * Drives the Java app under Robolectric as a user would: a fresh replacement server, MainActivity
 * started and its home lists loaded, rows found by their caption (scrolled to), dialogs answered,
 * the next started activity created.
 */
final class JavaAppDriver {
	private JavaAppDriver() {
	}

	/** A fresh server for the Java hosts. */
	static StubServer server() throws Exception {
		StubServer s = StubServer.start();
		s.useAsHttpProxy();
		return s;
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
		MainActivity main = launchMain();
		answerFirstRun(main);
		return main;
	}

	/** MainActivity from the launcher, once the first-run filter question shows. */
	static MainActivity launchMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		String question = main.getString(R.string.filter_msg);
		waitUntil("the filter question", () -> ShadowDialog.getShownDialogs().stream()
			.anyMatch(d -> d.isShowing() && d instanceof AlertDialog && question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		return main;
	}

	/** Closes the interstitial ad over the first-run question, answers it (filter on) and waits for the lists. */
	static void answerFirstRun(MainActivity main) {
		String question = main.getString(R.string.filter_msg);
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog) && !question.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		press(AlertDialog.BUTTON_POSITIVE);
		waitUntil("a photo row", () -> find(main, R.id.txtQuote, null) != null);
	}

	/** The first shown view with that id (and text, when given) under the activity's window. */
	static View find(Activity a, int id, String text) {
		return find(a.getWindow().getDecorView(), id, text);
	}

	static View find(View v, int id, String text) {
		return find(v, x -> x.getId() == id && (text == null || x instanceof TextView && text.contentEquals(((TextView) x).getText())));
	}

	/** The first shown view under v that matches. */
	static View find(View v, Predicate<View> match) {
		if (v.isShown() && match.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), match);
				if (r != null)
					return r;
			}
		return null;
	}

	/** The list row of the photo with that caption, once shown (scrolled to). */
	static View row(Activity a, String caption) {
		return row(a.getWindow().getDecorView(), caption);
	}

	static View row(View root, String caption) {
		return (View) scrollTo(root, "the row " + caption, v -> v.getId() == R.id.txtQuote && caption.contentEquals(((TextView) v).getText())).getParent();
	}

	/** Scrolls the list under root down a row at a time until a view that matches shows. */
	static View scrollTo(View root, String what, Predicate<View> match) {
		waitUntil(what, () -> {
			if (find(root, match) != null)
				return true;
			ListView list = (ListView) find(root, android.R.id.list, null);
			if (list != null && list.getLastVisiblePosition() < list.getCount() - 1)
				list.setSelection(list.getFirstVisiblePosition() + 1);
			return false;
		});
		return find(root, match);
	}

	/** The position of a row in its list. */
	static int position(View row) {
		View v = row;
		while (!(v.getParent() instanceof ListView))
			v = (View) v.getParent();
		return ((ListView) v.getParent()).getPositionForView(v);
	}

	/** The page a ViewPager shows (the child at its scroll position) once it has moved to the item. */
	static View page(ViewPager pager, int item) {
		pager.setCurrentItem(item, false);
		View[] shown = new View[1];
		waitUntil("page " + item, () -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getCurrentItem() == item && pager.getChildAt(i).getLeft() == pager.getScrollX())
					shown[0] = pager.getChildAt(i);
			return shown[0] != null;
		});
		return shown[0];
	}

	/** Taps the drawer's item with that name. */
	static void menu(Activity a, String name) {
		ListView menu = a.findViewById(R.id.lvMenu);
		waitUntil("the menu item " + name, () -> {
			for (int i = 0; i < menu.getChildCount(); i++) {
				TextView item = menu.getChildAt(i).findViewById(R.id.txtMenuItemName);
				if (item != null && name.contentEquals(item.getText()))
					return menu.performItemClick(menu.getChildAt(i), menu.getFirstVisiblePosition() + i, 0);
			}
			return false;
		});
		shadowOf(Looper.getMainLooper()).idle();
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

	/** The Facebook social connection (logged in when it has a connection id). */
	static SocialUtil social() {
		return SocialUtil.getInstance(org.robolectric.RuntimeEnvironment.getApplication(), rat());
	}
}
