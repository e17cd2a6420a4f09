/*
 * Signs a user in on a login screen in one of two ways: email and password, or a Facebook session
 * linked to the app's account server. Email login encrypts both fields with a key built from a
 * minute stamp, sends them through rat's plug, and stores the returned token. The Facebook path
 * opens a read session and asks for publish permissions if they are missing. It then fetches the
 * profile and hands it to socialUtil.login, and the linkage response either finishes login or
 * starts a link-up screen. The flags are shared by onActivityResult, NewPermissionsCallBack and
 * logout, and logout resets all of them. Success reaches the caller as
 * setResult(RESULTCODE_LOGINSUCCESS) followed by finish.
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
import android.widget.EditText;

import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.util.Encrypter;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.evnevo.Tools.encrypt.ExcryptException;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Serves as its own click listener for the buttons and implements the social-login callbacks, so
 * Facebook results, permission grants and server linkage all pass through the methods of this one
 * activity.
 */
public class LoginActivity extends _AbstractMenuActivity implements
		View.OnClickListener, _InterfaceSocialConnectLogin
{

	// Facebook App
	UiLifecycleHelper uiHelper;
	/**
	 * Comes from SocialUtil.getInstance in onCreate. isLogin reports whether the social side is
	 * already logged in, and logout clears it.
	 */
	SocialUtil socialUtil;
	/**
	 * Checked together with requestedFBPermission before a default-authorize result may start a
	 * connect. logout resets it to false.
	 */
	boolean requestingFBPermission = false;
	/**
	 * Turns true once a connect has been started after a reauth result, or when the social side
	 * was already logged in. While it is true, the reauth branch and NewPermissionsCallBack start
	 * no further connect, until logout clears it.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;

	/**
	 * Bound in buildLayout. login reads both fields, and its success handler reads etEmail again
	 * to store it as the user email.
	 */
	EditText etEmail;
	EditText etPassword;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result goes to the active session first so the Facebook SDK can finish its login or
		// reauth flow before the branches below read the permissions that flow produced.
		super.onActivityResult(requestCode, resultCode, data);

		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onActivityResult : requestCode : "
					+ requestCode + "/resultCode: " + resultCode);

		if (Session.getActiveSession() != null)
		{
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
		}

		// Result of the first Facebook login. If the publish permissions are already granted, a
		// connect starts unless the social side is logged in. Otherwise publish permissions are
		// requested, and their result comes back under REAUTH_ACTIVITY_CODE.
		if (requestCode == com.facebook.Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
		{
			if (!requestingFBPermission && !requestedFBPermission)
			{
				if (canPublish())
				{
					// The social side is already logged in, so no connect is needed. Marking the
					// flag stops a later reauth result from connecting.
					if (socialUtil.isLogin())
						requestedFBPermission = true;
					else
						socialConnect("fb", new BasicCallBack<LinkageStatusResponse>()
						{
							@Override
							public void recivedData(final LinkageStatusResponse response)
							{
								_Handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// When the status is not OK and no reason is given,
										// nothing is shown. This branch leaves the Facebook
										// session open.
										if ("OK".equals(response.getReturnStatus()))
										{
											handleLinkageStatusResponse(response);
										} else
										{
											String strReason = response.getReason();
											if (!TextUtils.isEmpty(strReason))
												showError("",
														strReason,
														new DialogInterface.OnCancelListener()
														{
															public void onCancel(
																	DialogInterface dialog)
															{
															}
														});
										}

									}
								});

							}

							@Override
							public void onFail(Exception ex)
							{
								if (ResourceTaker.ISDEBUG)
									Log.d(getClass().getName(), "FB SocialConnect fail", ex);
								// socialConnect has already shown its error dialog. Closing the
								// session and clearing the flags lets the user retry from a fresh
								// state.
								logout();
							}
						});
				} else
				{
					// Passing a null photo and a null callback makes NewPermissionsCallBack build
					// its own default connect callback.
					requestNewPermissions(null, null);
				}
			}
		} else if (requestCode == SocialUtil.REAUTH_ACTIVITY_CODE)
		{
			// NewPermissionsCallBack may have connected already; one of the two connects.
			if (canPublish() && !requestedFBPermission)
			{
				if (socialUtil.isLogin())
					requestedFBPermission = true;
				else
				{
					// The flag is set before the connect starts, so NewPermissionsCallBack, which
					// checks !requestedFBPermission, will not start a second one.
					requestedFBPermission = true;
					socialConnect("fb", new BasicCallBack<LinkageStatusResponse>()
					{

						@Override
						public void recivedData(final LinkageStatusResponse response)
						{
							// This runs without its own post because socialConnect already
							// delivers recivedData from inside a _Handler runnable.
							if ("OK".equals(response.getReturnStatus()))
							{
								handleLinkageStatusResponse(response);
							} else
							{
								// Logging out before the reason is shown means the user's next
								// attempt opens a new session.
								logout();
								String strReason = response.getReason();
								if (!TextUtils.isEmpty(strReason))
									showError("",
											strReason,
											new DialogInterface.OnCancelListener()
											{
												public void onCancel(DialogInterface dialog)
												{
												}
											});
							}

						}

						@Override
						public void onFail(Exception ex)
						{

							if (ResourceTaker.ISDEBUG)
								Log.d(getClass().getName(), "FB SocialConnect fail", ex);
							logout();
						}
					});
				}
			}
		} else
		{
			// Any other request code goes to uiHelper, which keeps statusCallback informed of
			// session changes.
			uiHelper.onActivityResult(requestCode, resultCode, data);

			if (requestCode == Consts.REQUESTCODE_CREATEACC)
			{
				// An account made on the create-account screen counts as a login, so success goes
				// back to the caller and this screen closes.
				if (resultCode == Consts.RESULTCODE_CREATEACC_SUCCESS)
				{
					setResult(Consts.RESULTCODE_LOGINSUCCESS);
					finish();
				}
			} else if (requestCode == Consts.REQUESTCODE_SOCIALCONNECT_LINKUP)
			{
				// LinkSCLoginActivity is launched by handleLinkageStatusResponse. Once the link-up
				// finishes, the login has succeeded.
				if (resultCode == Consts.RESULTCODE_SOCIALCONNECT_LINKUPED) // Linkup Success
				{
					setResult(Consts.RESULTCODE_LOGINSUCCESS);
					finish();
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Session session = Session.getActiveSession();
		// A session that opened or closed while this screen was in the background, for example
		// during single sign-on, is replayed here with no photo and no callback.
		if (session != null && (session.isOpened() || session.isClosed()))
		{
			onSessionStateChange(session, session.getState(), null, null, null);
		}

		// uiHelper must get every lifecycle call this activity gets (resume, pause, destroy, save
		// state) so that session tracking stays in step.
		uiHelper.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		uiHelper.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		uiHelper.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Logs one analytics event each time the screen is created.
		FlurryAgent.logEvent("Login");

		socialUtil = SocialUtil.getInstance(_self, rat);
		// statusCallback is already set, because field initializers run before onCreate. Passing
		// the saved state lets a restored session reattach to this helper.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		buildLayout();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean b = true;
		// The up arrow closes the screen without setting a result.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		} else
		{
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	@Override
	protected void buildLayout()
	{
		setContentView(R.layout.activity_login);

		// Each id set here has a matching case in onClick.
		findViewById(R.id.txtForgetPassword).setOnClickListener(this);
		findViewById(R.id.txtLogin).setOnClickListener(this);
		findViewById(R.id.btnCreateAccount).setOnClickListener(this);
		findViewById(R.id.txtForgetPassword).setOnClickListener(this);
		findViewById(R.id.scLogin).setOnClickListener(this);

		etEmail = (EditText)findViewById(R.id.etEmail);
		etPassword = (EditText)findViewById(R.id.etPassword);

		// actionBar can be null, so the bar is set up only when there is one.
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.whatscap_icon_green);
			actionBar.setTitle(R.string.login_title);
		}

	}

	private void login()
	{
		// Both fields must be non-empty. If either is blank, login_empty is shown and nothing is
		// sent.
		if (!TextUtils.isEmpty(etEmail.getText().toString())
				&& !TextUtils.isEmpty(etPassword.getText().toString()))
		{
			showLoading(R.string.loading, R.string.loading_msg_submit, null);

			try
			{
				// The stamp has minute resolution: ten digits, two each for year, month, day, hour
				// and minute, in a fixed GMT+8 zone so the result does not depend on the device's
				// zone setting.
				SimpleDateFormat tmSDF = new SimpleDateFormat("yyMMddHHmm");
				tmSDF.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
				final String strTM = tmSDF.format(new Date());
				// The same strTM builds the Encrypter and is also sent with the login, so the
				// request carries the stamp its encryption used.
				Encrypter encrypter = new Encrypter("CAP441", strTM);
				String encrtptedName = encrypter.encrypt(etEmail.getText().toString());
				String encrtptedPW = encrypter.encrypt(etPassword.getText().toString());

				rat.getRTPlug().login(strTM, encrtptedName, encrtptedPW,
						new BasicCallBack<LoginResponse>()
						{
							@Override
							public void recivedData(LoginResponse response)
							{
								// On success the email is stored as it is typed in the field at
								// that moment, together with the token from the response.
								if (response.getReturnStatus().equals("OK"))
								{

									rat.setUserEmail(etEmail.getText().toString());
									rat.setUserToken(response.token);
									dismissLoading();
									// The result is set, and the screen closes, only after the
									// user confirms the success dialog.
									_Handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											AlertDialog.Builder ab = new AlertDialog.Builder(
													_self);
											ab.setMessage(R.string.success_login);
											ab.setPositiveButton(R.string.btnConfirm,
													new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(
																DialogInterface dialog,
																int which)
														{
															setResult(Consts.RESULTCODE_LOGINSUCCESS);
															finish();
														}
													});
											ab.create().show();
										}
									});

								} else
								{
									dismissLoading();
									// A rejected login shows the server's reason, and the screen
									// stays open for another try.
									showError("", response.getReason(),
											new DialogInterface.OnCancelListener()
											{
												public void onCancel(DialogInterface dialog)
												{
													dialog.dismiss();
												}
											});
								}
							}

							@Override
							public void onFail(Exception ex)
							{
								// The error is recorded and its type is turned into a message. The
								// checks run in order and the first match wins, and any other type
								// keeps error_unknown.
								rat.setLastError(ex);

								if (_AbstractResourceTaker.ISDEBUG)
									Log.d(getClass().getName(), "Login call fail", ex);

								String strMessage = getResources().getString(
										R.string.error_unknown);

								if (ex instanceof SocketTimeoutException)
									strMessage = getResources().getString(
											R.string.error_network_timeout);
								else if (ex instanceof ConnectException)
									strMessage = getResources().getString(
											R.string.error_network_timeout);
								else if (ex instanceof UnknownHostException)
									strMessage = getResources().getString(
											R.string.error_no_network);
								else if (ex instanceof SocketException)
									strMessage = getResources().getString(
											R.string.error_network_timeout);
								else if (ex instanceof ConnectTimeoutException)
									strMessage = getResources().getString(
											R.string.error_network_timeout);
								else if (ex instanceof HttpHostConnectException)
									strMessage = getResources().getString(
											R.string.error_server_maintain);
								else if (ex instanceof IllegalStateException)
									strMessage = getResources().getString(
											R.string.error_server_maintain);

								showError("", strMessage, new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										dialog.dismiss();
									}
								});
								dismissLoading();

							}

						});
			} catch (ExcryptException ex)
			{
				// Encryption failed, so no request went out, and the user sees
				// error_unknown_loading.
				rat.setLastError(ex);
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "Login fail", ex);
				String strMessage = getResources().getString(
						R.string.error_unknown_loading);
				showError("", strMessage);
				dismissLoading();
			}

		} else
		{
			showError("", getString(R.string.login_empty));
		}

	}

	/**
	 * Required by the base class. This screen loads nothing up front.
	 */
	@Override
	protected void initData()
	{
	}

	/**
	 * Required by the base class. This screen has nothing to check.
	 */
	@Override
	protected void checkCompleted()
	{
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.txtLogin:
				login();
				break;
			case R.id.scLogin:
				loginFB();
				break;
			case R.id.txtForgetPassword:
				intent = new Intent(_self, ForgetPasswordActivity.class);
				startActivity(intent);
				break;
			case R.id.btnCreateAccount:
				intent = new Intent(_self, CreateAccountActivity.class);
				// Started for a result so that onActivityResult can close this screen when an
				// account is created. Forget-password uses plain startActivity, and no result is
				// expected.
				startActivityForResult(intent, Consts.REQUESTCODE_CREATEACC);
				break;
			default:
				break;
		}
	}

	/**
	 * Passes every Facebook session change to onSessionStateChange, together with its photoBean
	 * (null for the no-argument constructor) and no linkage callback.
	 */
	private class SessionStatusCallback implements Session.StatusCallback
	{

		private AdPhotoBean photoBean = null;

		private SessionStatusCallback()
		{
		}

		private SessionStatusCallback(AdPhotoBean photoBean)
		{
			this();
			this.photoBean = photoBean;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception, photoBean, null);

		}

	}

	/**
	 * The one instance given to uiHelper, to the read open request and to openActiveSession in
	 * loginFB.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * For "fb", it shows a loading dialog, fetches the user's Facebook profile through
	 * MyInfoTaker, and sends it to socialUtil.login. Both results and failures reach bc from
	 * inside a _Handler post, after the loading dialog is dismissed.
	 */
	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc)
	{
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB get user info form facebook");

		showLoading(getResources().getString(R.string.loading_win_title), getResources()
				.getString(R.string.loading_msg_downloadserver), null);

		if ("fb".equals(type))
		{
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>()
			{

				@Override
				public void onFail(final Exception ex)
				{
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							dismissLoading();
							// bc.onFail runs before the error dialog is built, so a caller's
							// logout happens before the user sees the message.
							bc.onFail(ex);

							String strMessage = getResources().getString(
									R.string.error_unknown);

							if (ex instanceof SocketTimeoutException)
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							else if (ex instanceof ConnectException)
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							else if (ex instanceof UnknownHostException)
								strMessage = getResources().getString(
										R.string.error_no_network);
							else if (ex instanceof SocketException)
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							else if (ex instanceof ConnectTimeoutException)
								strMessage = getResources().getString(
										R.string.error_network_timeout);
							else if (ex instanceof HttpHostConnectException)
								strMessage = getResources().getString(
										R.string.error_server_maintain);
							else if (ex instanceof IllegalStateException)
								strMessage = getResources().getString(
										R.string.error_server_maintain);

							showError("", strMessage, new DialogInterface.OnCancelListener()
							{
								public void onCancel(DialogInterface dialog)
								{
								}
							});

						}
					});
				}

				@Override
				public void recivedData(MyInfoBean infoBean)
				{
					// When infoBean is null, the failure path above runs instead.
					if (infoBean != null)
					{
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "FB login to whatscap social connect");

						// Sends the profile id, the active session's current access token, the
						// name, email, image URL and gender, and the user's stored country.
						socialUtil.login(type, infoBean.strId, Session.getActiveSession()
								.getAccessToken(), infoBean.strName, infoBean.strEMail, null,
								infoBean.strImageURL, infoBean.strGender,
								rat.getUserCountry(),
								new BasicCallBack<LinkageStatusResponse>()
								{

									@Override
									public void recivedData(final LinkageStatusResponse response)
									{
										_Handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												dismissLoading();
												// The loading dialog is dismissed before bc runs, so
												// any dialog bc opens is not left under a spinner.
												bc.recivedData(response);
											}
										});
									}

									@Override
									public void onFail(final Exception ex)
									{
										_Handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												dismissLoading();
												bc.onFail(ex);

												String strMessage = getResources().getString(
														R.string.error_unknown);

												if (ex instanceof SocketTimeoutException)
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												else if (ex instanceof ConnectException)
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												else if (ex instanceof UnknownHostException)
													strMessage = getResources().getString(
															R.string.error_no_network);
												else if (ex instanceof SocketException)
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												else if (ex instanceof ConnectTimeoutException)
													strMessage = getResources()
															.getString(
																	R.string.error_network_timeout);
												else if (ex instanceof HttpHostConnectException)
													strMessage = getResources()
															.getString(
																	R.string.error_server_maintain);
												else if (ex instanceof IllegalStateException)
													strMessage = getResources()
															.getString(
																	R.string.error_server_maintain);

												showError("",
														strMessage,
														new DialogInterface.OnCancelListener()
														{
															public void onCancel(
																	DialogInterface dialog)
															{
															}
														});
											}
										});

									}
								});
					} else
					{
						// Sends a missing profile down the same failure path.
						// IllegalStateException maps to error_server_maintain.
						onFail(new IllegalStateException("No profile data"));
					}

				}
			});
		}

	}

	@Override
	public void requestNewPermissions(AdPhotoBean photoBean,
			BasicCallBack<LinkageStatusResponse> bc)
	{
		Session session = Session.getActiveSession();
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(),
					"FB requestNewPermissions: photoBean is "
							+ (photoBean == null ? "null" : "not null")
							+ " going to call? "
							+ (session != null && session.isOpened() && !session.isClosed()));

		// Permissions are requested only on a session that is open. Otherwise the call does
		// nothing and no callback runs.
		if (session != null && session.isOpened() && !session.isClosed())
		{
			try
			{
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(
						photoBean, bc);
				// The request uses REAUTH_ACTIVITY_CODE, so the reply reaches both
				// NewPermissionsCallBack and the reauth branch of onActivityResult.
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
						.setDefaultAudience(SessionDefaultAudience.EVERYONE)
						.setCallback(newPermissionCallBack)
						.setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch (UnsupportedOperationException e)
			{
				// If the request throws, it is only logged, and no connect follows.
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(),
							"FB requestNewPermissions fail: " + e.toString(), e);
			}
		}
	}

	@Override
	public void publishSCADPhoto(String type, AdPhotoBean photoBean,
			BasicCallBack<LinkageStatusResponse> bc)
	{
	}

	@Override
	public void onSessionStateChange(Session session, SessionState state, Exception exception,
			AdPhotoBean adPhoto, final BasicCallBack<LinkageStatusResponse> bc)
	{

		// This method only writes debug logs while ISDEBUG is set and takes no other action.
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : "
					+ state.isOpened());
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : "
					+ session.isOpened());
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : "
					+ session.isClosed());
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(),
					"FB onSessionStateChange adPhoto : "
							+ (adPhoto == null ? "null" : "not null"));

		if (session != null && session.isOpened())
		{
		}

	}

	@Override
	public boolean canPublish()
	{
		// Without an open active session the answer is false, and no permissions are read.
		boolean canPublish = false;
		com.facebook.Session session = com.facebook.Session.getActiveSession();
		if (session != null && session.isOpened())
		{
			List<String> permissions = session.getPermissions();
			canPublish = checkPermissionGrant(permissions);
		}
		return canPublish;
	}

	@Override
	public boolean checkPermissionGrant(List<String> permissions)
	{
		// Returns true only if every entry in FACEBOOKAPP_PUBLISH_PERMISSION_LIST is granted,
		// stopping at the first one missing. For example, with required {a, b} and granted [a],
		// the result is false. An empty required list gives true.
		boolean allowPermission = true;
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);

		for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST)
		{
			if (!permissions.contains(p))
			{
				allowPermission = false;
				break;
			}
		}

		return allowPermission;
	}

	private void loginFB()
	{

		// There are three cases. An open session connects, or asks for publish permissions. A
		// session that is neither open nor closed is opened for reading. Anything else starts a
		// new active session. Later results come through statusCallback and onActivityResult.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()
				&& !Session.getActiveSession().isClosed())
		{
			if (canPublish())
			{
				if (socialUtil.isLogin())
				{

				}
				// The connect runs whether or not socialUtil reports that the social side is
				// logged in.
				socialConnect("fb", new BasicCallBack<LinkageStatusResponse>()
				{
					@Override
					public void recivedData(final LinkageStatusResponse response)
					{
						if ("OK".equals(response.getReturnStatus()))
						{
							handleLinkageStatusResponse(response);
						} else
						{
							logout();
							String strReason = response.getReason();
							if (!TextUtils.isEmpty(strReason))
								showError("",
										strReason,
										new DialogInterface.OnCancelListener()
										{
											public void onCancel(DialogInterface dialog)
											{
											}
										});
						}

					}

					@Override
					public void onFail(Exception ex)
					{
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "FB SocialConnect fail", ex);
						logout();
						showError("", getResources().getString(R.string.error_login_fail),
								new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
									}
								});
					}
				});
			} else
			{
				// The reply arrives in NewPermissionsCallBack and in onActivityResult under
				// REAUTH_ACTIVITY_CODE.
				requestNewPermissions(null, null);
			}

		} else
		{
			if (Session.getActiveSession() != null
					&& !Session.getActiveSession().isOpened()
					&& !Session.getActiveSession().isClosed())
			{
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "FB openForRead");
				// SSO_ONLY limits login to the installed Facebook app's single sign-on, with no
				// web-dialog fallback.
				Session.OpenRequest request = new Session.OpenRequest(LoginActivity.this)
						.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
						.setDefaultAudience(SessionDefaultAudience.EVERYONE)
						.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
				request.setCallback(statusCallback);

				Session.getActiveSession().openForRead(request);
			} else
			{
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "FB openActiveSession with callback");
				// Passing true allows the login screen to be shown.
				Session.openActiveSession(LoginActivity.this, true, statusCallback);
			}
		}

	}

	/**
	 * Handles the reply to a publish-permission request. The called flag makes it act on its first
	 * call only, and later state changes are ignored.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback
	{
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;

		private NewPermissionsCallBack()
		{
		}

		private NewPermissionsCallBack(AdPhotoBean photoBean,
				BasicCallBack<LinkageStatusResponse> bc)
		{
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(final Session session, final SessionState state, final Exception exception)
		{
			if (!called)
			{
				called = true;
				if (session != null)
				{
					List<String> permissions = session.getPermissions();

					boolean allowPermission = checkPermissionGrant(permissions);
					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: "
								+ allowPermission);

					// The connect starts only when there is no error, the session is open, every
					// publish permission is granted, and no earlier connect has been recorded.
					if (exception == null && session != null
							&& session.isOpened() && allowPermission && !requestedFBPermission)
					{
						// allowPermission is true at this point, so the flag becomes true, and the
						// reauth branch of onActivityResult will skip its connect.
						requestedFBPermission = allowPermission;
						if (bc == null)
							bc = new BasicCallBack<LinkageStatusResponse>()
							{
								@Override
								public void recivedData(LinkageStatusResponse response)
								{
									if ("OK".equals(response.getReturnStatus()))
									{
										handleLinkageStatusResponse(response);
									} else
									{
										// A non-OK status logs out here without showing the
										// server's reason.
										logout();

									}

								}

								@Override
								public void onFail(Exception ex)
								{
									if (ResourceTaker.ISDEBUG)
										Log.d(getClass().getName(), "FB SocialConnect fail", ex);
									logout();
								}
							};
						socialConnect("fb", bc);

					}

				}

			}
		}
	}

	@Override
	public void logout()
	{
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed())
		{
			// Clearing the token information means the next login must authorize again instead of
			// reusing a cached token.
			session.closeAndClearTokenInformation();
		}
		// Removing the active session sends a later loginFB down its openActiveSession branch.
		Session.setActiveSession(null);

		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		// The social side is cleared last, after the Facebook session and the three flags.
		socialUtil.logout();
	}

	private void handleLinkageStatusResponse(final LinkageStatusResponse response)
	{
		// With an OK status and a linked publisher, the app's token and user id come from
		// connectionid and rpuserid, and the screen closes as logged in once the user confirms. An
		// OK status with no link opens the link-up screen for a result.
		if ("OK".equals(response.getReturnStatus()))
		{
			if (response.publisherLinked)
			{
				_Handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						rat.setUserToken(response.connectionid);
						rat.setUserId(response.rpuserid);
						AlertDialog.Builder ab = new AlertDialog.Builder(_self);
						ab.setMessage(R.string.success_login);
						ab.setPositiveButton(R.string.btnConfirm, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								setResult(Consts.RESULTCODE_LOGINSUCCESS);
								finish();
							}
						});
						ab.create().show();
					}
				});

			} else
			{
				Intent intent = new Intent(_self, LinkSCLoginActivity.class);
				startActivityForResult(intent, Consts.REQUESTCODE_SOCIALCONNECT_LINKUP);
			}
		} else
		{
			// On a failed status it logs out fully and shows the reason only if one was given.
			logout();
			String strReason = response.getReason();
			if (!TextUtils.isEmpty(strReason))
				showError("",
						strReason,
						new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
							}
						});
		}

	}
}
