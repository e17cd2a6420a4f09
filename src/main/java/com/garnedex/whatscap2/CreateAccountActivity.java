/*
 * Collects a name, an email and two password entries, checks them locally and, if they are valid,
 * sends a create-account request through rat.getRTPlug(). Before sending, the email and password
 * are encrypted with an Encrypter built from a minute-resolution timestamp. On an OK status the
 * callback stores the typed email and the returned token in rat, then shows a confirmation whose
 * button sets RESULTCODE_CREATEACC_SUCCESS and finishes; any other status shows the server's
 * reason. Failures reported to onFail, or thrown while preparing the call, become a user-facing
 * message.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garnedex.whatscap2.bean.LoginResponse;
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

public class CreateAccountActivity extends _AbstractMenuActivity
{
	EditText etName;
	EditText etEmail;
	EditText etPassword;
	EditText etPassword2;
	CheckBox btnReadTNC;
	View btnGoToTNC;
	View btnSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Create Account");
		buildLayout();
	} // End of public void onCreate(Bundle savedInstanceState)

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		} else
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.activity_createaccount);
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.whatscap_icon_green);

			actionBar.setTitle(R.string.createnewaccount);
		}

		etName = (EditText) findViewById(R.id.etName);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etPassword2 = (EditText) findViewById(R.id.etPassword2);
		btnReadTNC = (CheckBox) findViewById(R.id.btnReadTNC);
		btnGoToTNC = findViewById(R.id.btnGoToTNC);

		btnGoToTNC.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the terms screen; the checkbox must still be ticked by hand for checkText
				// to pass.
				Intent intent = new Intent(_self, TNCActivity.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the name is trimmed; the email and passwords are validated and sent exactly
				// as typed.
				String strName = etName.getText().toString().trim();
				String strEmail = etEmail.getText().toString();
				String strPw1 = etPassword.getText().toString();
				String strPw2 = etPassword2.getText().toString();

				// checkText shows its own error dialog, so a false result needs no further
				// handling here.
				if (checkText(strName, strEmail, strPw1, strPw2) == true)
				{
					showLoading(R.string.loading, R.string.loading_msg_submit, null);

					try
					{
						// Ten digits, two each for year, month, day, hour and minute, fixed to
						// GMT+8 so the value does not depend on the device time zone.
						SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
						tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
						String strTM = tmSDF.format(new Date());
						// The same strTM is passed to createAccout below, so the request carries
						// the timestamp this Encrypter was built with.
						Encrypter encrypter = new Encrypter("YOUR_ENCRYPTION_KEY", strTM);

						final String encrtptedUsername = encrypter.encrypt(strEmail);
						final String encrtptedPW = encrypter.encrypt(strPw1);
						encrypter.encrypt(strName);
						rat.getRTPlug().createAccout(strTM, encrtptedUsername, encrtptedPW, strName, encrtptedUsername, new BasicCallBack<LoginResponse>()
						{
							@Override
							public void recivedData(LoginResponse returnRes)
							{
			
								// Loading is dismissed before the dialog is posted; the result
								// code is set only when the user taps the confirm button.
								if (returnRes.getReturnStatus().equals("OK"))
								{
									// set userToken to rat
									rat.setUserEmail(etEmail.getText().toString());
									rat.setUserToken(returnRes.token);
									dismissLoading();
									_Handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											AlertDialog.Builder ab = new AlertDialog.Builder(_self);
											ab.setMessage(R.string.success_createacc);
											ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													setResult(Consts.RESULTCODE_CREATEACC_SUCCESS);
													finish();
												}
											});
											ab.create().show();
										}
									});

								} else
								{
									dismissLoading();
									// A non-OK status shows the server-supplied reason with an
									// empty title.
									showError("", returnRes.getReason());
								}
							}

							@Override
							public void onFail(Exception ex)
							{
								// The error is stored in rat before mapping; the type checks run
								// in order and the first match picks the message, while any other
								// exception keeps the generic unknown-loading text.
								rat.setLastError(ex);
								if (_AbstractResourceTaker.ISDEBUG == true)
								{
									Log.d(getClass().getName(), "Create call fail", ex);
								}
								String strMessage = getResources().getString(R.string.error_unknown_loading);
								if (ex instanceof SocketTimeoutException)
								{
									strMessage = getResources().getString(R.string.error_network_timeout);
								} else if (ex instanceof UnknownHostException)
								{
									strMessage = getResources().getString(R.string.error_no_network);
								} else if (ex instanceof SocketException)
								{
									strMessage = getResources().getString(R.string.error_network_timeout);
								}else if(ex instanceof HttpHostConnectException)
								{
									strMessage = getResources().getString(R.string.error_server_maintain);
								}
								showError("", strMessage);
								dismissLoading();
							}
						});
					} catch (Exception ex)
					{
						// Catches exceptions thrown while formatting, encrypting or starting the
						// call, and maps them the same way as onFail.
						rat.setLastError(ex);
						if (_AbstractResourceTaker.ISDEBUG == true)
						{
							Log.d(getClass().getName(), "Create fail", ex);
						}
						String strMessage = getResources().getString(R.string.error_unknown_loading);
						if (ex instanceof SocketTimeoutException)
						{
							strMessage = getResources().getString(R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException)
						{
							strMessage = getResources().getString(R.string.error_no_network);
						} else if (ex instanceof SocketException)
						{
							strMessage = getResources().getString(R.string.error_network_timeout);
						}else if(ex instanceof HttpHostConnectException)
						{
							strMessage = getResources().getString(R.string.error_server_maintain);
						}
						showError("", strMessage);
						dismissLoading();
					}

				}
			}
		});
	} // buildLayout

	/**
	 * Prompt to user if required information are filled/valid
	 * 
	 * @param strName
	 * @param strEmail
	 * @param strPw1
	 * @param strPw2
	 * @return (true if valid/ false if invalid)
	 * 
	 */
	private boolean checkText(String strName, String strEmail, String strPw1, String strPw2)
	{
		// Checks stop at the first failure: each later group runs only while result is true, so
		// the user sees one message.
		boolean result = true;
		String strErrorMessage = "";

		if (TextUtils.isEmpty(strName) == true)
		{
			strErrorMessage = getResources().getString(R.string.error_emptyname);
			result = false;
		} else if (RTPlug.validateUserDisplayName(strName) == false)
		{
			// display name format is not enforced
		}

		// strName arrives trimmed, so "  Al " counts as two characters and is rejected; an
		// all-space name already failed the empty check.
		if ((result == true) && (strName.length() < 3))
		{
			strErrorMessage = getResources().getString(R.string.error_nametooshort);
			result = false;
		}

		// check password
		if (result == true)
		{
			// Order: password empty, password format, confirmation empty, then mismatch.
			if (TextUtils.isEmpty(strPw1) == true)
			{
				strErrorMessage = getResources().getString(R.string.error_emptypassword);
				result = false;
			} else if (RTPlug.validePasswordFormat(strPw1) == false)
			{
				strErrorMessage = getResources().getString(R.string.error_invalidpw);
				result = false;
			} else if (TextUtils.isEmpty(strPw2) == true)
			{
				strErrorMessage = getResources().getString(R.string.error_emptypassword);
				result = false;
			} else if (strPw1.equals(strPw2) == false)
			{
				strErrorMessage = getResources().getString(R.string.error_pwnotsame);
				result = false;
			}
		}

		// check email
		if (result == true)
		{
			if (TextUtils.isEmpty(strEmail) == true)
			{
				strErrorMessage = getResources().getString(R.string.error_emptyemail);
				result = false;

			} else if (RTPlug.validateEMail(strEmail) == false)
			{
				strErrorMessage = getResources().getString(R.string.error_invalidemail);
				result = false;
			}

		}

		// check user read TNC
		if (result == true)
		{
			// The terms checkbox is checked last, only after every field passes.
			if (btnReadTNC.isChecked() == false)
			{
				strErrorMessage = getResources().getString(R.string.error_agreetnc);
				result = false;
			}
		}

		// Example: a name of "Al" with an empty password shows only the name-too-short message.
		if (result == false)
		{
			AlertDialog.Builder ab = new AlertDialog.Builder(_self);
			ab.setMessage(strErrorMessage);
			ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			ab.show();

		}

		return result;
	}

	/**
	 * Empty base-class hooks; this screen has no data to load.
	 */
	@Override
	protected void initData()
	{

	}

	@Override
	protected void checkCompleted()
	{

	}
}
