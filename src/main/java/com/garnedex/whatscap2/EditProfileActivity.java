/*
 * Lets a signed-in user change the account email, the password, or both. A submit tap reads the
 * four fields, validates them with checkText and shows a loading dialog. When a valid email is
 * given, updateEmail is called first, and only an OK status from it leads on to update. update
 * starts the username and password calls, each of which stores its response or exception in the
 * shared fields and sets its slot in isCalled. checkUpdateCompleted reports the combined outcome
 * once both slots are true. initData requires a user token and closes the screen through a dialog
 * when there is none.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.UserUpdateResponse;
import com.garnedex.whatscap2.util.RTPlug;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Update Profile Activity class.
 * 
 */
public class EditProfileActivity extends _AbstractMenuActivity {

	EditText etNewEmail, etOldPW, etNewPW, etNewPW2;
	View btnSubmit;
	LayoutInflater inflater;

	/**
	 * Results of the latest submit, written by the update callbacks and read by
	 * checkUpdateCompleted; update and retry clear them before each run.
	 */
	UserUpdateResponse updatePasswordResponse, updateUsernameResponse;
	Exception updatePasswordException, updateUsernameException;

	/**
	 * In isCalled, index 0 tracks the username update and index 1 the password update; a slot
	 * becomes true once that call has answered, failed, or was skipped as not needed.
	 */
	boolean[] isCalling = { false, false }, isCalled = { false, false };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Edit Profile");
		// The inflater must be set before buildLayout, which uses it to inflate the custom action
		// bar title.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The Up/home arrow closes this screen; every other item is left to the base class.
		case android.R.id.home: {
			this.finish();
			handled = true;
		}

			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void checkCompleted() {
	}

	@Override
	protected void initData() {
		// If the user token is empty, show alert message and quit the page.
		if (TextUtils.isEmpty(rat.getUserToken())) {
			AlertDialog.Builder ab = new AlertDialog.Builder(_self);
			ab.setMessage(getResources().getString(R.string.invalid_access));
			ab.setPositiveButton(getResources().getString(R.string.btnConfirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							EditProfileActivity.this.finish();
						}
					});
			ab.show();
		}
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_editprofile);
		if (actionBar != null) {
			// Replaces the default title with a centered custom view holding the edit-profile
			// text, while keeping the Up arrow.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center,
					null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			TextView txtTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.edit_profile));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}

		etNewEmail = (EditText) findViewById(R.id.etNewEmail);
		etOldPW = (EditText) findViewById(R.id.etOldPW);
		etNewPW = (EditText) findViewById(R.id.etNewPW);
		etNewPW2 = (EditText) findViewById(R.id.etNewPW2);
		btnSubmit = findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strEmail = etNewEmail.getText().toString();
				final String strPW1 = etNewPW.getText().toString();
				final String strPW2 = etNewPW2.getText().toString();
				final String strPWOld = etOldPW.getText().toString();

				// checkText shows its own error dialog and returns false on bad input, so no
				// loading dialog appears and no request is sent.
				if (checkText(strEmail, strPWOld, strPW1, strPW2)) {
					showLoading(getResources().getString(
							R.string.loading_win_title), getResources()
							.getString(R.string.loading_msg_downloadserver),
							null);
					// checkText has already rejected a non-empty but malformed email, so the else
					// branch runs only when the email field is empty; update then skips the
					// username call as well.
					if (!TextUtils.isEmpty(strEmail)
							&& RTPlug.validateEMail(strEmail)) {
						// Send Update Email
						rat.getRTPlug().updateEmail(strEmail,
								new BasicCallBack<UserUpdateResponse>() {
									@Override
									public void recivedData(
											UserUpdateResponse data) {
										// Only an OK status moves on to the username and password
										// calls; any other status dismisses the loading dialog and
										// shows the server's reason, and nothing further is sent.
										if (data.getReturnStatus().equals("OK")) {
											update(strEmail, strPWOld, strPW1);
										} else {
											dismissLoading();
											showError("", data.getReason(),
													new OnCancelListener() {
														@Override
														public void onCancel(
																DialogInterface dialog) {
															dialog.dismiss();
														}
													});
										}
									}

									@Override
									public void onFail(Exception ex) {
										if (_AbstractResourceTaker.ISDEBUG)
											Log.d(getClass().getName(),
													"update email fail", ex);
										// The exception type picks the message: the checks run in
										// order, the first match wins, and unknown-error text is
										// the fallback.
										String strMessage = getResources()
												.getString(R.string.error_unknown);
										if (ex instanceof SocketTimeoutException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										} else if (ex instanceof UnknownHostException) {
											strMessage = getResources()
													.getString(
															R.string.error_no_network);
										} else if (ex instanceof SocketException) {
											strMessage = getResources()
													.getString(
															R.string.error_network_timeout);
										} else if (ex instanceof HttpHostConnectException) {
											strMessage = getResources()
													.getString(
															R.string.error_server_maintain);
										}
										dismissLoading();

										showError("", strMessage,
												new OnCancelListener() {
													@Override
													public void onCancel(
															DialogInterface dialog) {
														dialog.dismiss();
													}
												});
									}
								});
					} else { // No need to update Email
						update(strEmail, strPWOld, strPW1);
					}
				}
			}
		});
	}

	/**
	 * Starts up to two server calls whose results may arrive in any order. Every path, including
	 * the two skip branches, ends in checkUpdateCompleted, so whichever path finishes last
	 * triggers the single report.
	 */
	private void update(String strEmail, String strOldPw, String strNewPw) {
		// Clear the results of any previous submit.
		isCalled[0] = false;
		isCalled[1] = false;
		updatePasswordResponse = null;
		updatePasswordException = null;
		updateUsernameResponse = null;
		updateUsernameException = null;

		if (!TextUtils.isEmpty(strEmail)) {

			rat.getRTPlug().updateUsername(strEmail,
					new BasicCallBack<UserUpdateResponse>() {
						@Override
						public void recivedData(UserUpdateResponse data) {
							updateUsernameResponse = data;
							isCalled[0] = true;
							checkUpdateCompleted();
						}

						@Override
						public void onFail(Exception ex) {
							updateUsernameResponse = null;
							updateUsernameException = ex;
							isCalled[0] = true;
							checkUpdateCompleted();
						}
					});
		} else {
			// Example: empty email with old and new passwords filled. Slot 0 becomes true here,
			// checkUpdateCompleted returns without acting because slot 1 is still false, and the
			// report waits for the password callback.
			isCalled[0] = true;
			checkUpdateCompleted();
		}

		// Both old and new passwords must be non-empty. checkText has already ensured that either
		// all three password fields are filled or none is.
		if (!TextUtils.isEmpty(strOldPw) && !TextUtils.isEmpty(strNewPw)) {
			rat.getRTPlug().updatePassword(strOldPw, strNewPw,
					new BasicCallBack<UserUpdateResponse>() {
						@Override
						public void recivedData(UserUpdateResponse data) {
							updatePasswordResponse = data;
							isCalled[1] = true;
							checkUpdateCompleted();
						}

						@Override
						public void onFail(Exception ex) {
							updatePasswordResponse = null;
							updatePasswordException = ex;
							isCalled[1] = true;
							checkUpdateCompleted();
						}
					});
		} else {
			// Example: every field empty passes checkText. Both slots become true with no server
			// call, and the success message is shown at once.
			isCalled[1] = true;
			checkUpdateCompleted();
		}
	}

	/**
	 * Does nothing until both slots are true. The reporting work is then posted to _Handler, so it
	 * runs in the runnable and not inside whichever callback happened to finish last.
	 */
	private void checkUpdateCompleted() {
		// After both update call, dismiss loading and show result.
		if (isCalled[0] && isCalled[1]) {
			dismissLoading();
			_Handler.post(new Runnable() {

				@Override
				public void run() {
					// Any exception takes precedence over server responses. Without exceptions, a
					// non-OK username response wins over a non-OK password response, because the
					// second check needs bnSuccess to still be true. A null response means that
					// call was skipped and counts as success.
					if (updateUsernameException == null
							&& updatePasswordException == null) {
						String strMessage = getResources().getString(
								R.string.update_success);
						boolean bnSuccess = true;
						// If there is any error, show it.
						if (updateUsernameResponse != null
								&& !updateUsernameResponse.getReturnStatus()
										.equals("OK")) {
							strMessage = updateUsernameResponse.getReason();
							bnSuccess = false;
						}
						if (updatePasswordResponse != null && bnSuccess
								&& !updatePasswordResponse.getReturnStatus()
										.equals("OK")) {
							strMessage = updatePasswordResponse.getReason();
							bnSuccess = false;
						}
						final boolean success = bnSuccess;
						// Only on success does cancelling the dialog close the activity; on a
						// failure the form stays open for correction.
						showError("", strMessage, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (success)
									EditProfileActivity.this.finish();
								else
									dialog.dismiss();
							}
						});
					} else {
						// Handle unexpected error.
						Exception ex = null;
						// If both calls failed, the username exception is the one reported.
						if (updateUsernameException != null)
							ex = updateUsernameException;
						else
							ex = updatePasswordException;
						String strMessage = getResources().getString(
								R.string.error_unknown);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(
									R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(
									R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(
									R.string.error_server_maintain);
						}
						dismissLoading();

						showError("", strMessage, new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Clears the same state as update, then replays a submit tap, which runs validation and the
	 * whole request chain again.
	 */
	private void retry() {
		isCalled[0] = false;
		isCalled[1] = false;
		updatePasswordResponse = null;
		updatePasswordException = null;
		updateUsernameResponse = null;
		updateUsernameException = null;
		btnSubmit.performClick();
	}

	/**
	 * Check input text.
	 * 
	 * @param strEmail
	 *            The Email input string.
	 * @param strOldPw
	 *            The Old Password input string.
	 * @param strPw1
	 *            The Password 1 input string.
	 * @param strPw2
	 *            The Password 2 input string.
	 * @return true if the input is valid.
	 */
	private boolean checkText(String strEmail, String strOldPw, String strPw1,
			String strPw2) {
		// Passwords and email are both optional, so all-empty input returns true. The password
		// rules run first and the email check only when they pass, so at most one message is shown
		// and focus moves to the field it concerns.
		boolean result = true;
		String strErrorMessage = "";

		// Check password similarity.
		if (!TextUtils.isEmpty(strOldPw) && !TextUtils.isEmpty(strPw1)
				&& !TextUtils.isEmpty(strPw2)) {
			if (!RTPlug.validePasswordFormat(strPw1)) {
				strErrorMessage = getResources().getString(
						R.string.error_invalidpw);
				etNewPW.requestFocus();
				result = false;
			} else if (!strPw1.equals(strPw2)) {
				strErrorMessage = getResources().getString(
						R.string.error_pwnotsame);
				result = false;
			}
		} else if (!TextUtils.isEmpty(strPw1) || !TextUtils.isEmpty(strPw2)
				|| !TextUtils.isEmpty(strOldPw)) {
			if (TextUtils.isEmpty(strPw1)) {
				strErrorMessage = getResources().getString(
						R.string.error_emptypassword);
				etNewPW.requestFocus();
				result = false;
			} else if (TextUtils.isEmpty(strPw2)) {
				strErrorMessage = getResources().getString(
						R.string.error_emptypassword);
				etNewPW2.requestFocus();
				result = false;
			} else if (TextUtils.isEmpty(strOldPw)) {
				strErrorMessage = getResources().getString(
						R.string.error_emptypassword);
				etOldPW.requestFocus();
				result = false;
			}
		}

		// Check email format.
		if (result && !TextUtils.isEmpty(strEmail)
				&& !RTPlug.validateEMail(strEmail)) {
			strErrorMessage = getResources()
					.getString(R.string.error_invalidemail);
			result = false;
			etNewEmail.requestFocus();
		}

		// Show error msg if the input is invalid.
		if (!result) {
			AlertDialog.Builder ab = new AlertDialog.Builder(_self);
			ab.setMessage(strErrorMessage);
			ab.setPositiveButton(R.string.btnConfirm, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.show();
		}

		return result;
	}
}
