/*
 * Asks the server to start a password reset for an email address. A submit tap checks the address
 * with checkEmail and shows a loading dialog. It then encrypts the address using a fixed key
 * string and a minute-resolution timestamp, and sends the timestamp and ciphertext through the
 * forget-password taker from rat. The server's answer or the failure is shown in a dialog. After a
 * server answer, cancelling that dialog also closes the screen.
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

import com.garnedex.whatscap2.bean.ForgetPasswordKeyBean;
import com.garnedex.whatscap2.bean.ForgetPasswordResponse;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.RTPlug;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Forget password Activity class.
 * 
 */
public class ForgetPasswordActivity extends _AbstractMenuActivity {

	EditText etEmail;
	View btnSubmit;
	LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Forget Password");
		// The inflater must be set before buildLayout, which uses it for the custom action bar
		// title.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The Up/home arrow closes this screen; other items go to the base class.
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
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_forgetpw);
		// Shows a centered custom title with the forget-password text and keeps the Up arrow.
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center,
					null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			TextView txtTitle = (TextView) vwCustom.findViewById(R.id.txtTitle);
			txtTitle.setText(getResources().getString(R.string.forget_password));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}

		etEmail = (EditText) findViewById(R.id.etEmail);
		btnSubmit = findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String strEmail = etEmail.getText().toString();
				// checkEmail shows its own error dialog on failure, so an invalid address sends
				// nothing and shows no loading dialog.
				if (checkEmail(strEmail)) {
					showLoading(R.string.loading, R.string.loading_msg_submit,
							null);
					try {
						// The pattern gives ten digits, two each for year, month, day, hour and
						// minute, taken in GMT+8. The same string is passed to Encrypter and also
						// stored unencrypted in the key bean, so it reaches the server next to the
						// ciphertext.
						SimpleDateFormat tmSDF = new SimpleDateFormat(
								"yyMMddHHmm");
						tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						String strTM = tmSDF.format(new Date());
						// A new Encrypter is built on each tap because its second argument is the
						// timestamp of that tap.
						Encrypter encrypter = new Encrypter("<ENCRYPTION_KEY>", strTM);

						String encryptedEmail = encrypter.encrypt(strEmail);
						ForgetPasswordKeyBean key = new ForgetPasswordKeyBean(
								strTM,
								encryptedEmail);
						rat.getForgetPasswordTaker().getData(key, new BasicCallBack<ForgetPasswordResponse>() {
							@Override
							public void recivedData(ForgetPasswordResponse data) {
								dismissLoading();
								String strMessage = getResources().getString(R.string.forget_password_success);
								// On OK, the server's message is shown, or the default success
								// text when that message is empty; otherwise the server's reason
								// is shown. In both cases, cancelling the dialog finishes the
								// activity.
								if(data.getReturnStatus().equals("OK")){
									strMessage = !TextUtils.isEmpty(data.getMessage())?data.getMessage():getResources().getString(R.string.forget_password_success);
								}
								else
								{
									strMessage = data.getReason();
								}
								showError("", strMessage,new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
							}
							
							@Override
							public void onFail(Exception ex) {
								// On failure, the loading dialog is closed and the message is
								// chosen by exception type, taking the first match in order with
								// unknown-error text as the fallback; the screen stays open.
								dismissLoading();
								if(_AbstractResourceTaker.ISDEBUG)
									Log.d(getClass().getName(),"get forget fail",ex);
								String strMessage = getResources().getString(R.string.error_unknown);
								if(ex instanceof SocketTimeoutException){
									strMessage = getResources().getString(R.string.error_network_timeout);
								}else if(ex instanceof UnknownHostException){
									strMessage = getResources().getString(R.string.error_no_network);
								}else if (ex instanceof SocketException){	
									strMessage = getResources().getString(R.string.error_network_timeout);
								}else if(ex instanceof HttpHostConnectException){		
									strMessage = getResources().getString(R.string.error_server_maintain);
								}
								showError("", strMessage,new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
									}
								});
							}
						});
					} catch (Exception ex) {
						// Catches anything thrown before the callback takes over, whether in
						// formatting, encryption or the getData call itself, and reports it with
						// the same type-to-message mapping.
						dismissLoading();
						if(_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(),"get forget fail",ex);
						String strMessage = getResources().getString(R.string.error_unknown);
						if(ex instanceof SocketTimeoutException){
							strMessage = getResources().getString(R.string.error_network_timeout);
						}else if(ex instanceof UnknownHostException){
							strMessage = getResources().getString(R.string.error_no_network);
						}else if (ex instanceof SocketException){	
							strMessage = getResources().getString(R.string.error_network_timeout);
						}else if(ex instanceof HttpHostConnectException){		
							strMessage = getResources().getString(R.string.error_server_maintain);
						}
						showError("", strMessage,new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});

					}
				}
			}
		});
	}

	/**
	 * Check the input email.
	 * 
	 * @param strEmail
	 *            The Email of the Account.
	 * @return true if the email is valid.
	 */
	private boolean checkEmail(String strEmail) {
		// An empty address and a malformed address get different messages; either failure shows a
		// dialog and returns false.
		boolean bnResult = true;
		String strErrorMessage = "";
		if (TextUtils.isEmpty(strEmail)) {
			bnResult = false;
			strErrorMessage = getResources().getString(
					R.string.error_emptyemail);
		} else if (!RTPlug.validateEMail(strEmail)) {
			bnResult = false;
			strErrorMessage = getResources().getString(
					R.string.error_invalidemail);
		}

		if (!bnResult) {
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
		return bnResult;
	}

}
