/*
 * Links a publisher account from an email and password. login checks that both fields are filled,
 * shows a loading dialog and calls SocialUtil.linkupPublisher. On an OK reply it saves the
 * returned user id and token through rat and finishes with the linked-up result code. Other
 * replies show the server's reason, or just close when there is none. A request failure is mapped
 * by exception type to a network or server message, and the screen closes when that dialog is
 * cancelled.
 */
package com.garnedex.whatscap2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.evnevo.AndroidApp.BasicCallBack;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

public class LinkSCLoginActivity extends _AbstractMenuActivity {

	View txtLogin;
	EditText etEmail;
	EditText etPassword;
	SocialUtil socialUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SocialUtil is fetched before buildLayout, so the login button's handler already has it.
		socialUtil = SocialUtil.getInstance(_self, rat);
		buildLayout();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bnResult = false;
		// The home item is the action-bar up arrow enabled in buildLayout, and it just closes this
		// screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			bnResult = true;
		}
		else {
			bnResult = super.onOptionsItemSelected(item);
		}
		return bnResult;
	}
	
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_linksclogin);
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.whatscap_icon_green);
			actionBar.setTitle(R.string.login_title);
		}
		
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		txtLogin = findViewById(R.id.txtLogin);
		txtLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}
	
	@Override
	protected void initData() {
		
	}
	
	@Override
	protected void checkCompleted() {
		
	}
	
	private void login() {
		// Both fields must be non-empty, or login_empty is shown and nothing is sent. The text is
		// not trimmed, so a field of only spaces passes this check.
		if (!TextUtils.isEmpty(etEmail.getText().toString()) && !TextUtils.isEmpty(etPassword.getText().toString())) {
			showLoading(R.string.loading, R.string.loading_msg_submit, null);
			String username = etEmail.getText().toString();
			String password = etPassword.getText().toString();
			socialUtil.linkupPublisher(	username, 
										password, 
										new BasicCallBack<LoginResponse>() {
											@Override
											public void recivedData(LoginResponse response) {
												// The loading dialog is dismissed first on every
												// reply, before any finish or error dialog.
												dismissLoading();
												if ("OK".equals(response.getReturnStatus())) {
													// The id and token are saved before setResult and
													// finish, so they are in place when the caller
													// handles the result code.
													rat.setUserId(response.userid);
													rat.setUserToken(response.token);
													LinkSCLoginActivity.this.setResult(Consts.RESULTCODE_SOCIALCONNECT_LINKUPED);
													LinkSCLoginActivity.this.finish();
												}
												else {
													// A rejected reply with a reason keeps the screen
													// open behind the error so the user can try again.
													// Without a reason the screen closes with no result
													// set, so the caller receives the default cancelled
													// result.
													String strReason = response.getReason();
													if (!TextUtils.isEmpty(strReason)) {
														LinkSCLoginActivity.this.showError("", strReason, new DialogInterface.OnCancelListener() {
															@Override
															public void onCancel(
																	DialogInterface dialog) {
																
															}
														});
													}
													else {
														LinkSCLoginActivity.this.finish();
													}
												}
											}
											@Override
											public void onFail(Exception ex) {
												if (ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "SC linkup publisher fail", ex);
												dismissLoading();
												String strMessage = getResources().getString(R.string.error_unknown);
												// The message is chosen by exception type. A
												// SocketTimeoutException gives the timeout text, an
												// UnknownHostException the no-network text, and any
												// unmatched type keeps error_unknown.
												if (ex instanceof SocketTimeoutException) {
													strMessage = getResources().getString(R.string.error_network_timeout);
												}
												else if (ex instanceof UnknownHostException) {
													strMessage = getResources().getString(R.string.error_no_network);
												}
												else if (ex instanceof SocketException) {
													strMessage = getResources().getString(R.string.error_network_timeout);
												}
												else if (ex instanceof HttpHostConnectException) {
													strMessage = getResources().getString(R.string.error_server_maintain);
												}
												// Unlike a rejected reply, a failure closes the
												// screen once the error dialog is cancelled.
												LinkSCLoginActivity.this.showError("", strMessage, new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(
															DialogInterface dialog) {
														LinkSCLoginActivity.this.finish();
													}
												});
											}
			});
		}
		else {
			this.showError("", this.getString(R.string.login_empty));
		}

	}
}
