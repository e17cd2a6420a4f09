/*
 * These tests drive the account screens under Robolectric by typing into EditTexts and clicking
 * the real views. They then check the dialog message, the activity's result code and the stored
 * token and user id. Robolectric starts no real activity for a click, so the test takes the next
 * activity from the caller and feeds results back with receiveResult. That is how a login result
 * reaches the settings screen. Where a change must reach the server, a later login request with
 * the new credentials checks the server's answer.
 */
package com.garnedex.whatscap2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The Java app's accounts: email login, auto-login, new account, forgotten password, profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends JavaJobBase {
	/**
	 * Sets the text directly, with no key events, so only the field's final content matters.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private LoginActivity openLogin(SettingActivity settings) {
		settings.findViewById(R.id.btnLogin).performClick();
		return next(settings, LoginActivity.class);
	}

	@Test
	public void emailLogin() {
		SettingActivity settings = openSettings(startMain());
		LoginActivity login = openLogin(settings);
		type(login, R.id.etEmail, "ming@example.com");
		type(login, R.id.etPassword, "ming1234");
		login.findViewById(R.id.txtLogin).performClick();
		AlertDialog ok = dialog(login);
		assertEquals(login.getString(R.string.success_login), message(ok));
		press(ok, AlertDialog.BUTTON_POSITIVE);
		// Checked after pressing the dialog's positive button, the point at which the result code
		// is read here.
		assertEquals(Consts.RESULTCODE_LOGINSUCCESS, shadowOf(login).getResultCode());
		assertEquals("jtoken-1001", rat().getUserToken());
		assertEquals("1001", rat().getUserId());

		// Hands the login screen's result back to settings by hand, since Robolectric never
		// returns it. Settings then hides the login button and shows logout.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Consts.RESULTCODE_LOGINSUCCESS, null);
		assertEquals(View.VISIBLE, settings.btnLogout.getVisibility());
		assertEquals(View.GONE, settings.btnLogin.getVisibility());
	}

	@Test
	public void autoLoginWithAStoredToken() {
		// The token is stored before the app starts, so the start-up path must log in with it;
		// until waits for the user id to appear.
		rat().setUserToken("jtoken-1002");
		startMain();
		until("the auto-login", () -> "1002".equals(rat().getUserId()));
		assertEquals("jtoken-1002", rat().getUserToken());
	}

	@Test
	public void createAccount() {
		LoginActivity login = openLogin(openSettings(startMain()));
		login.findViewById(R.id.btnCreateAccount).performClick();
		CreateAccountActivity create = next(login, CreateAccountActivity.class);
		type(create, R.id.etName, "新用戶");
		type(create, R.id.etEmail, "new@example.com");
		type(create, R.id.etPassword, "new1234");
		type(create, R.id.etPassword2, "new1234");
		create.findViewById(R.id.btnReadTNC).performClick();
		create.findViewById(R.id.btnSubmit).performClick();
		AlertDialog ok = dialog(create);
		assertEquals(create.getString(R.string.success_createacc), message(ok));
		press(ok, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Consts.RESULTCODE_CREATEACC_SUCCESS, shadowOf(create).getResultCode());
		// A created account is left logged in, with no separate login step.
		assertTrue(rat().isUserLogined());

		// Feeding the create result to the login screen makes it pass RESULTCODE_LOGINSUCCESS on
		// and finish, so settings sees an ordinary login.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Consts.RESULTCODE_CREATEACC_SUCCESS, null);
		assertEquals(Consts.RESULTCODE_LOGINSUCCESS, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		String answer = ask("POST", "http://api-server.example/java/WhatsCAP/apis/user/login.json?username=new@example.com&password=new1234");
		// The name typed at 466 must come back from the server for the new credentials.
		assertTrue(answer, answer.contains("\"name\":\"新用戶\""));
	}

	@Test
	public void forgotPassword() {
		LoginActivity login = openLogin(openSettings(startMain()));
		login.findViewById(R.id.txtForgetPassword).performClick();
		ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
		type(forget, R.id.etEmail, "fong@example.com");
		forget.findViewById(R.id.btnSubmit).performClick();
		AlertDialog answer = dialog(forget);
		// The answer must name the address that was entered.
		assertTrue(message(answer), message(answer).contains("fong@example.com"));
		press(answer, AlertDialog.BUTTON_POSITIVE);
		assertTrue(forget.isFinishing());
	}

	@Test
	public void editProfile() {
		loggedIn();
		SettingActivity settings = openSettings(startMain());
		settings.btnGoToMyProfile.performClick();
		UserProfileActivity profile = next(settings, UserProfileActivity.class);
		// The edit action is only checked visible here, for a logged-in user on their own profile.
		assertTrue(shadowOf(profile).getOptionsMenu().findItem(R.id.action_edit).isVisible());
		// Called directly with a RoboMenuItem, since no real menu click is dispatched.
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
		EditProfileActivity edit = next(profile, EditProfileActivity.class);
		type(edit, R.id.etNewEmail, "ming2@example.com");
		type(edit, R.id.etOldPW, "ming1234");
		type(edit, R.id.etNewPW, "ming5678");
		type(edit, R.id.etNewPW2, "ming5678");
		edit.findViewById(R.id.btnSubmit).performClick();
		AlertDialog done = dialog(edit);
		assertEquals(edit.getString(R.string.update_success), message(done));
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(edit.isFinishing());
		// Logging in with the new email and password proves both changed on the server while the
		// name stayed as it was.
		String answer = ask("POST", "http://api-server.example/java/WhatsCAP/apis/user/login.json?username=ming2@example.com&password=ming5678");
		assertTrue(answer, answer.contains("\"name\":\"阿明\""));
	}

	@Test
	public void logout() {
		loggedIn();
		SettingActivity settings = openSettings(startMain());
		assertEquals(View.VISIBLE, settings.btnLogout.getVisibility());
		settings.btnLogout.performClick();
		// Logout leaves an empty string as the token, not null.
		assertEquals("", rat().getUserToken());
		assertEquals(View.VISIBLE, settings.btnLogin.getVisibility());
		assertEquals(View.GONE, settings.btnGoToMyProfile.getVisibility());
	}
}
