/*
 * Tests the settings screen opened from the start: the adult filter and country switch, the
 * contact and terms pages, moving bookmarks by code, and the rating and share prompts. State is
 * seeded and read through rat(), so a test stores values before startMain() and checks them after
 * each action. shows() looks for a view by its text alone. Screens that load in the background are
 * awaited with until(...) before their dialogs or lists are read.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

/** The Java app's settings and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest extends JavaJobBase {
	/**
	 * Searches the activity with View.NO_ID in place of an id, so a view matches only by its text,
	 * the given string resource.
	 */
	private static boolean shows(android.app.Activity a, int text) {
		return find(a, View.NO_ID, a.getString(text)) != null;
	}

	@Test
	public void adultFilterAndCountry() {
		MainActivity main = startMain();
		SettingActivity settings = openSettings(main);
		assertEquals(settings.getString(R.string.islastversion), settings.btnAppVersionCheck.getText().toString());
		assertEquals("版本：美國", settings.btnVersion.getText().toString()); // the device's language, en_US
		// Before any change, the start's category list includes id 9.
		assertTrue(main.catListResponse.categoryList.stream().anyMatch(c -> c.id == 9)); // the adult category

		settings.vwFilterModeOnOff.performClick();
		assertTrue(rat().getUserFilterOn());
		assertFalse(settings.btnOn.isSelected());

		settings.btnVersion.performClick();
		// Item 1 of the country list gives the country TW and the language zh_TW. Choosing it
		// closes settings and starts MainActivity again with FLAG_ACTIVITY_CLEAR_TOP, so
		// activities above the start are dropped.
		shadowOf(dialog(settings)).clickOnItem(1);
		assertEquals("TW", rat().getUserCountry());
		assertEquals("zh_TW", rat().getCurrentLang());
		assertTrue(settings.isFinishing());
		MainActivity again = next(settings, MainActivity.class);
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		until("the new start", () -> again.catListResponse != null);
		// The restarted start, fetched with the filter on, no longer lists category 9.
		assertFalse(again.catListResponse.categoryList.stream().anyMatch(c -> c.id == 9));
	}

	@Test
	public void contactUs() {
		SettingActivity settings = openSettings(startMain());
		settings.findViewById(R.id.btnAdOrOption).performClick();
		assertTrue(shows(next(settings, ContactUsActivity.class), R.string.j_contact_text));
	}

	@Test
	public void termsAndConditions() {
		SettingActivity settings = openSettings(startMain());
		settings.findViewById(R.id.btnGoToTNC).performClick();
		assertTrue(shows(next(settings, TNCActivity.class), R.string.j_tnc_text));
	}

	@Test
	public void migration() {
		// Two bookmarks are saved first, so the code made from them has something to restore.
		rat().saveFavPhotoId("favphotos", Arrays.asList(2L, 4L), false);
		SettingActivity settings = openSettings(startMain());
		settings.findViewById(R.id.btnGoToMigrationPage).performClick();
		MigrationActivity migration = next(settings, MigrationActivity.class);
		migration.btnGetCode.performClick();
		AlertDialog got = dialog(migration);
		assertEquals(migration.getString(R.string.success_getrestore), message(got));
		press(got, AlertDialog.BUTTON_POSITIVE);
		String code = migration.txtCode.getText().toString();
		// The 8-character code shown after confirming is entered later as if on another device.
		assertEquals(8, code.length());

		// the new device: no bookmarks yet, the code brings them
		rat().saveFavPhotoId("favphotos", Collections.emptyList(), false);
		migration.btnPutCode.performClick();
		AlertDialog ask = dialog(migration);
		((EditText) ask.findViewById(R.id.edKey)).setText(code);
		press(ask, AlertDialog.BUTTON_POSITIVE);
		// The test waits until both the loading indicator and the code prompt are gone, so the
		// next dialog read is the restore result.
		until("the restore", () -> !loading() && !ask.isShowing());
		assertEquals(migration.getString(R.string.success_restore), message(dialog(migration)));
		// The restore fills the emptied list with the ids 2 and 4 stored under the code.
		assertEquals(Arrays.asList(2L, 4L), rat().getFavPhotoId());
	}

	@Test
	public void shareAndRateTheApp() {
		// installed three days ago and opened before: the start asks for a rating
		rat().setUserRatedVerisonCode(93);
		// Calendar.add moves the date back three days from now, crossing month or year boundaries
		// as needed.
		Calendar installed = Calendar.getInstance();
		installed.add(Calendar.DATE, -3);
		rat().setUserInstallAppTime(installed);
		MainActivity main = startMain();
		AlertDialog rate = dialog(main);
		assertEquals(main.getString(R.string.rating_message), message(rate));
		press(rate, AlertDialog.BUTTON_POSITIVE);
		// Accepting opens the app's store page through a market: URI built from its package name.
		assertEquals("market://details?id=com.garnedex.whatscap2", shadowOf(main).getNextStartedActivity().getDataString());

		SettingActivity settings = openSettings(main);
		settings.findViewById(R.id.btnShareAppToFriend).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share sheet wraps the text intent; its EXTRA_INTENT carries the message sent to
		// friends.
		assertEquals("快來看看這張圖！", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		settings.findViewById(R.id.btnRating).performClick();
		assertEquals("market://details?id=com.garnedex.whatscap2", shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
