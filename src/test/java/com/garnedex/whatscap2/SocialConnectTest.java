/*
 * Tests the Facebook flows: logging in as a publisher, social connect with logout, and cloud sync
 * of favourites. facebookLogsIn completes one login prompt and is called twice in each flow, first
 * for read and then for publish permissions. These tests drive each screen separately, so a child
 * screen's result is handed to its parent by calling onActivityResult on the parent's shadow, with
 * the codes the child set. Server state is checked by calling the stub server's endpoints directly
 * with ask(...).
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Facebook: login as a publisher, social connect and the favourites' cloud sync. */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest extends JavaJobBase {
	@Test
	public void facebookLoginLinksThePublisher() {
		SettingActivity settings = openSettings(startMain());
		settings.findViewById(R.id.btnLogin).performClick();
		LoginActivity login = next(settings, LoginActivity.class);
		login.findViewById(R.id.scLogin).performClick();
		facebookLogsIn(login); // read permissions
		// a new Facebook user: link an account of the app to it
		LinkSCLoginActivity link = next(login, LinkSCLoginActivity.class);
		facebookLogsIn(login); // publish permissions
		((EditText) link.findViewById(R.id.etEmail)).setText("fong@example.com");
		((EditText) link.findViewById(R.id.etPassword)).setText("fong1234");
		link.findViewById(R.id.txtLogin).performClick();
		until("the link", link::isFinishing);
		// The link screen stores the token and id of the linked account 1002 and reports
		// RESULTCODE_SOCIALCONNECT_LINKUPED.
		assertEquals(Consts.RESULTCODE_SOCIALCONNECT_LINKUPED, shadowOf(link).getResultCode());
		assertEquals("jtoken-1002", rat().getUserToken());
		assertEquals("1002", rat().getUserId());

		// Handing that result to the login screen makes it finish with RESULTCODE_LOGINSUCCESS,
		// the code settings is then given.
		shadowOf(login).callOnActivityResult(Consts.REQUESTCODE_SOCIALCONNECT_LINKUP, Consts.RESULTCODE_SOCIALCONNECT_LINKUPED, null);
		assertEquals(Consts.RESULTCODE_LOGINSUCCESS, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());

		// logged out, the user logs in with Facebook again: the linked publisher is in at once
		shadowOf(settings).callOnActivityResult(Consts.REQUESTCODE_LOGIN, Consts.RESULTCODE_LOGINSUCCESS, null);
		settings.btnLogout.performClick();
		settings.findViewById(R.id.btnLogin).performClick();
		LoginActivity again = next(settings, LoginActivity.class);
		again.findViewById(R.id.scLogin).performClick();
		facebookLogsIn(again);
		facebookLogsIn(again);
		// This time no link screen opens, because the Facebook user is already linked; a success
		// dialog is shown instead.
		AlertDialog ok = dialog(again);
		assertEquals(again.getString(R.string.success_login), message(ok));
		press(ok, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Consts.RESULTCODE_LOGINSUCCESS, shadowOf(again).getResultCode());
		assertEquals("1002", rat().getUserId());
		// The stored token must still be accepted by the server's relogin call, which answers with
		// user 1002.
		String relogin = ask("GET", "http://api-server.example/java/WhatsCAP/apis/user/login/again.json?token=" + rat().getUserToken());
		assertTrue(relogin, relogin.contains("\"userid\":\"1002\""));
	}

	/** FBLoginActivity in the mode its settings button opens, once Facebook's screens have let the user in. */
	private FBLoginActivity facebookConnect(SettingActivity settings, android.view.View button) {
		button.performClick();
		FBLoginActivity fb = next(settings, FBLoginActivity.class);
		fb.btnFBLogin.performClick();
		facebookLogsIn(fb); // read permissions
		facebookLogsIn(fb); // publish permissions
		// The wait ends only when the connect is recorded and nothing is loading, so callers see
		// the settled screen.
		until("the social connect", () -> social().isLogin() && !loading());
		return fb;
	}

	@Test
	public void socialConnectLoginAndLogout() {
		SettingActivity settings = openSettings(startMain());
		FBLoginActivity fb = facebookConnect(settings, settings.btnFBLogin);
		assertEquals(View.VISIBLE, fb.btnFBLogout.getVisibility());
		assertEquals(View.GONE, fb.btnFBLogin.getVisibility());
		// Settings gets its request's result even as RESULT_CANCELED, and its button then shows
		// the connected Facebook name.
		shadowOf(settings).callOnActivityResult(Consts.REQUESTCODE_SOCIALCONNENT_LOGIN, Activity.RESULT_CANCELED, null);
		assertEquals("Test User（Facebook）", settings.btnFBLogin.getText().toString());

		fb.btnFBLogout.performClick();
		// Logging out asks for confirmation first; the positive button ends the session and brings
		// back the login button.
		press(dialog(fb), AlertDialog.BUTTON_POSITIVE);
		assertFalse(social().isLogin());
		assertEquals(View.VISIBLE, fb.btnFBLogin.getVisibility());
	}

	@Test
	public void favouritesCloudSync() {
		// Two bookmarks exist before sync is turned on, so the first sync backs them up rather
		// than restoring.
		rat().saveFavPhotoId("favphotos", Arrays.asList(3L, 5L), false);
		SettingActivity settings = openSettings(startMain());
		FBLoginActivity fb = facebookConnect(settings, settings.btnFBSync);
		assertEquals(View.VISIBLE, fb.btnFBSync.getVisibility());
		fb.btnFBSync.performClick();
		// no record on the server yet: the device's list is backed up
		until("the backup", () -> social().isEnableSync() && fb.txtFBEnabledSync.getVisibility() == View.VISIBLE);
		String record = ask("GET", "http://api.example/java/WhatsCAP/apis/social/restore.json?con=" + social().getConnectionId());
		// The record holds the ids as a JSON string inside its data field, hence the escaped
		// quotes.
		assertTrue(record, record.contains("\"data\":\"{\\\"id\\\":[3,5]}\""));

		// a later bookmark goes up by itself
		rat().saveFavPhotoId("favphotos", Arrays.asList(3L, 5L, 8L));
		// The backup runs in the background after saving, so the server is polled until the three
		// ids appear.
		until("the automatic backup", () -> ask("GET", "http://api.example/java/WhatsCAP/apis/social/restore.json?con=" + social().getConnectionId()).contains("[3,5,8]"));
	}
}
