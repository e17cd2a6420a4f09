/*
 * Lets the user link a Facebook account to the app's server account and, in sync mode, back up or
 * restore the lists of favourite photo ids. On the login path, loginFB opens or reuses a Facebook
 * session. The SDK result comes back through onActivityResult, which checks publish permission and
 * asks for it with requestNewPermissions when it is missing. Once permission is granted,
 * socialConnect fetches the profile and calls socialUtil.login, and linkageStatusCB handles the
 * outcome. On the sync path, the sync button leads through checkSocialConnectSync, showSyncDialog
 * and syncWithFB to backupWithSocialConnectRecord, which calls socialUtil.backup. The
 * requestedFBPermission flag, the cached restoreResponse and the socialUtil login and sync state
 * are shared across these steps, and updateSocialConnectLayout redraws the buttons from that
 * state.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.BackupResponse;
import com.garnedex.whatscap2.bean.FavIdListBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.RestoreResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.HttpHostConnectException;

public class FBLoginActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin{
	/**
	 * Intent extra key that picks the screen mode; its value is TYPE_LOGIN or TYPE_SYNC, and
	 * onCreate falls back to TYPE_LOGIN when the extra is missing or empty.
	 */
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String TYPE_LOGIN = "TYPE_LOGIN";
	public static final String TYPE_SYNC = "TYPE_SYNC";
	/**
	 * Set once in onCreate; buildLayout and updateSocialConnectLayout treat any value other than
	 * TYPE_LOGIN as sync mode, though only TYPE_SYNC also gets the white background.
	 */
	String strCurrentType = TYPE_LOGIN;
	
	boolean requestingFBPermission = false;
	/**
	 * Set to true once publish permission is confirmed and the server connect has been started;
	 * onActivityResult and NewPermissionsCallBack check it so the two result paths do not both
	 * start the connect, and logout clears it.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	/**
	 * Holds the server-side login and sync state; isLogin and isEnableSync decide which buttons
	 * updateSocialConnectLayout shows.
	 */
	SocialUtil socialUtil;
	/**
	 * Forwards the activity lifecycle to the Facebook SDK; each lifecycle override below passes
	 * its event on, and onActivityResult gives it the request codes it does not handle itself.
	 */
	UiLifecycleHelper uiHelper;
	BasicCallBack<BackupResponse> backupCallBack;
	LayoutInflater inflater;
	View btnFBLogin;
	View btnFBLogout;
	View btnFBSync;
	View txtFBEnabledSync;
	View btnCancelFBSync;
	ImageView imgHeader;
	TextView txtDesc;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The active session gets the result before the branches below, so its state and
		// permission list are current when canPublish reads them.
		super.onActivityResult(requestCode, resultCode, data);
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onActivityResult : requestCode : "+ requestCode + "/resultCode: " + resultCode);
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			activeSession.onActivityResult(this, requestCode, resultCode, data);
		}
		// request code of the facebook login activity
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			// Stops here once the connect has already been started, so a repeated login result
			// does not connect again.
			if (requestingFBPermission || requestedFBPermission) {
				return;
			}
			if (canPublish()){
				if (socialUtil.isLogin()) {
					requestedFBPermission = true;
					updateSocialConnectLayout();
				} else {
					socialConnect("fb", linkageStatusCB);
				}
			} else {
				requestNewPermissions(null, null);
			}
			
		} else if (requestCode == SocialUtil.REAUTH_ACTIVITY_CODE){
			// Unlike the login branch, a refused publish permission here ends the flow instead of
			// asking again. NewPermissionsCallBack may have connected already; one of the two
			// connects.
			if (canPublish() && !requestedFBPermission){
				// The flag is set before socialConnect in both branches, so a later
				// NewPermissionsCallBack call sees it and does not connect a second time.
				if (socialUtil.isLogin()) {
					requestedFBPermission = true;
					updateSocialConnectLayout();
				} else {
					requestedFBPermission = true;
					socialConnect("fb", linkageStatusCB);
				}
			}
		} else {
			// Request codes other than the two Facebook ones go to the SDK helper.
			uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		// Replays an opened or closed session state into onSessionStateChange, so changes made
		// while the activity was paused are seen; sessions in any other state are skipped.
		Session session = Session.getActiveSession();
		if ( session != null && (session.isOpened() || session.isClosed()) ){
			onSessionStateChange(session, session.getState(), null, null, null);
		}
		uiHelper.onResume();
	}
	@Override
	public void onPause(){
		super.onPause();
		uiHelper.onPause();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		uiHelper.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before buildLayout runs, and statusCallback is already set because
		// field initialisers run before onCreate.
		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);
		socialUtil = SocialUtil.getInstance(_self, rat);
		if (getIntent().getExtras() != null) {
			Bundle extra = getIntent().getExtras();
			// For example, extras that carry no EXTRA_TYPE, or an empty one, leave the mode as
			// TYPE_LOGIN.
			strCurrentType = (TextUtils.isEmpty(extra.getString(EXTRA_TYPE)))?TYPE_LOGIN:extra.getString(EXTRA_TYPE);
		}
		FlurryAgent.logEvent("Setting");
		// The inflater has to be set before buildLayout, which uses it to build the custom action
		// bar title.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = false;
		// The action bar home arrow closes the screen instead of navigating up.
		if (item.getItemId() == android.R.id.home) {
			finish();
			r = true;
		} else {
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_fblogin);
		if (actionBar != null) {
			// Shows the custom centred title view together with the home and up affordances.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.setting));
			actionBar.setDisplayShowCustomEnabled(true);//reset the flag to show custom view layout.
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		View scrollView = findViewById(R.id.scrollView);
		if (TYPE_SYNC.equals(strCurrentType)){
			scrollView.setBackgroundColor(getResources().getColor(R.color.white));
		}
		//init button
		btnFBLogin = findViewById(R.id.btnFBLogin);
		btnFBLogout = findViewById(R.id.btnFBLogout);
		btnFBSync = findViewById(R.id.btnFBSync);
		txtFBEnabledSync = findViewById(R.id.txtFBEnabledSync);
		btnCancelFBSync = findViewById(R.id.btnCancelFBSync);
		btnFBLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("FB Login");
				loginFB();
			}
		});
		// Logout first asks for confirmation; only the positive button logs out and redraws the
		// buttons.
		btnFBLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder ab = new AlertDialog.Builder(_self);
				ab.setMessage(getResources().getString(R.string.fb_logout_msg));
				ab.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logout();
						updateSocialConnectLayout();
					}
				});
				ab.setNegativeButton(getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ab.show();
			}
		});
		btnFBSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as a toggle: when sync is on it is only switched off locally, and when it
				// is off the restore-and-choose flow starts.
				if (socialUtil.isEnableSync()) {
					socialUtil.setEnableSync(false);
					updateSocialConnectLayout();
				} else {
					checkSocialConnectSync();
				}
			}
		});
		imgHeader = (ImageView) findViewById(R.id.imgHeader);
		txtDesc = (TextView) findViewById(R.id.txtDesc);
		// Header image and description depend on the mode; any value other than TYPE_LOGIN gets
		// the sync artwork and text.
		if (strCurrentType.equals(TYPE_LOGIN)) {
			imgHeader.setImageResource(R.drawable.title_gift);
			txtDesc.setText(R.string.fb_login_wording);
		} else {
			imgHeader.setImageResource(R.drawable.title_sync);
			txtDesc.setText(R.string.fb_sync_wording);
		}
		// Sets the first button visibility from the current socialUtil state.
		updateSocialConnectLayout();
	}
	
	@Override
	protected void initData() {
	}
	@Override
	protected void checkCompleted() {
	}
	/**
	 * Replaces the button listeners; in login mode the logout listener here logs out directly,
	 * without the confirmation dialog that buildLayout installs.
	 */
	private void updateLayout(String type){
		if (TYPE_LOGIN.equals(type)){
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginFB();
				}
			});
			btnFBLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					logout();
					updateSocialConnectLayout();
				}
			});
		} else {
			btnFBLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loginFB();
				}
			});
		}
	}
	/** 
	 * call whatscap server to connect from the third party social connection
	 */
	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc){
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB get user info form facebook");
		
		this.showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		if ("fb".equals(type)) {
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>() {

				@Override
				public void recivedData(MyInfoBean infoBean) {
					if (infoBean != null) {
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "FB login to whatscap social connect");
						// Relies on an active session being present at this point, because its
						// access token is read directly.
						socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(), new BasicCallBack<LinkageStatusResponse>() {
							@Override
							public void recivedData(final LinkageStatusResponse response) {
								// Results are posted to _Handler so the dialog dismissal and the
								// caller's callback run there rather than on the thread that
								// delivered the response.
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
										bc.recivedData(response);
									}
								});
							}
							@Override
							public void onFail(final Exception ex) {
								_Handler.post(new Runnable() {
									@Override
									public void run() {
										dismissLoading();
										// The caller's onFail runs first; then an error dialog
										// with a message chosen by exception type is shown, and
										// unknown-error text is the default.
										bc.onFail(ex);
										String strMessage = getResources().getString(R.string.error_unknown);
										if (ex instanceof SocketTimeoutException) {
											strMessage = getResources().getString(R.string.error_network_timeout);
										} else if (ex instanceof UnknownHostException) {
											strMessage = getResources().getString(R.string.error_no_network);
										} else if (ex instanceof SocketException) {
											strMessage = getResources().getString(R.string.error_network_timeout);
										} else if (ex instanceof HttpHostConnectException) {
											strMessage = getResources().getString(R.string.error_server_maintain);
										}
										showError("", strMessage, new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface arg0) {
											}
										});
									}
								});
							}
						});
					} else {
						// A null profile takes the same failure path as a network error, with a
						// plain Exception.
						onFail(new Exception("no fb my info"));
					}
				}
				@Override
				public void onFail(final Exception ex) {
					if (_AbstractResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);
							String strMessage = getResources().getString(R.string.error_unknown);
							if (ex instanceof SocketTimeoutException) {
								strMessage = getResources().getString(R.string.error_network_timeout);
							} else if (ex instanceof UnknownHostException) {
								strMessage = getResources().getString(R.string.error_no_network);
							} else if (ex instanceof SocketException) {
								strMessage = getResources().getString(R.string.error_network_timeout);
							} else if (ex instanceof HttpHostConnectException) {
								strMessage = getResources().getString(R.string.error_server_maintain);
							}
							showError("", strMessage, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface arg0) {
								}
							});
						}
					});
				}
			});
		}
	}
	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
		Session session = Session.getActiveSession();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is "+ (photoBean==null?"null":"not null")+" going to call? "+(session!=null&&session.isOpened()&&!session.isClosed()));
		if (session != null && session.isOpened() && !session.isClosed()) {
			try {
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self,
																						ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE)
																						.setCallback(newPermissionCallBack)
																						.setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch(UnsupportedOperationException e) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "FB requestNewPermissions fail: "+e.toString(), e);
			}
		}
	}
	@Override
	public void publishSCADPhoto(String type, AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
	}
	@Override
	public void onSessionStateChange(Session session, SessionState state,
			Exception exception, AdPhotoBean adPhoto,
			BasicCallBack<LinkageStatusResponse> bc) {
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : "+state.isOpened());
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : "+session.isOpened());
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : "+session.isClosed());
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : "+(adPhoto==null?"null":"not null"));
		if (session != null && session.isOpened()){
		}
	}
	@Override
	public boolean canPublish(){
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			return checkPermissionGrant(permissions);
		}
		return false;
	}
	@Override
	public boolean checkPermissionGrant(List<String> permissions){
		boolean result = true;
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "FB PermissionGrant: "+permissions);
		for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
			if (!permissions.contains(p)){
				result = false;
				break;
			}
		}
		return result;
	}
	private void loginFB(){
		// Three cases: an open session goes straight to the permission check and connect, a
		// session that is neither opened nor closed is opened for read, and any other case creates
		// a new session.
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()
				&& !Session.getActiveSession().isClosed()) {
			//in social connect facebook already login
			if (canPublish()) {
				if (socialUtil.isLogin()) {
					updateSocialConnectLayout();
				} else {
					socialConnect("fb", linkageStatusCB);
				}
			} else {
				requestNewPermissions(null, null);
			}
		} else {
			Session session = Session.getActiveSession();
			// This session exists but has not been opened yet, so it is opened for read with
			// SSO_ONLY login, and the result arrives through statusCallback and onActivityResult.
			if (session != null && !session.isOpened() && !session.isClosed()) {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "FB openForRead");
				Session.OpenRequest request = new Session.OpenRequest(this)
									.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
									.setDefaultAudience(SessionDefaultAudience.EVERYONE)
									.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
				
				request.setCallback(statusCallback);
				session.openForRead(request);
			} else {
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "FB openActiveSession with callback");
				// Passing true lets the SDK show its login UI when no cached token can be used.
				Session.openActiveSession(_self, true, statusCallback);
			}
		}
	}
	/**
	 * To logout and free the facebook user data
	 */
	@Override
	public void logout(){
		FlurryAgent.logEvent("Action - FB Logout");
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		// Clearing the active session makes loginFB take the new-session branch next time.
		Session.setActiveSession(null);
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		socialUtil.logout();
	}
	/**
	 * Passes each session state change to onSessionStateChange with its photo bean and a null
	 * callback.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private AdPhotoBean photoBean = null;
		private SessionStatusCallback(){
		}
		private SessionStatusCallback(AdPhotoBean photoBean) {
			this();
			this.photoBean = photoBean;
		}
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception, photoBean, null);
		}
	}
	/**
	 * Created at construction, before onCreate hands it to UiLifecycleHelper.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * One-shot callback for the publish-permission request; it connects to the server only when
	 * the grant succeeds and onActivityResult has not already done so.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback{
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;
		private NewPermissionsCallBack(){
		}
		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// The called flag makes the body run once even if the SDK reports several state
			// changes for this request.
			if (called) return;
			called = true;
			if (session == null) return;
			List<String> permissions = session.getPermissions();
			boolean allow = checkPermissionGrant(permissions);
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: "+allow);
			// Every condition must hold: no error, an open session, all publish permissions
			// granted, and no connect started yet by onActivityResult.
			if ( exception == null && session != null && session.isOpened() && allow 
					&& !requestedFBPermission) {
				// Set before connecting, so the REAUTH branch of onActivityResult sees it and
				// skips its own connect.
				requestedFBPermission = allow;
				if (bc == null) {
					bc = new BasicCallBack<LinkageStatusResponse>() {
						@Override
						public void recivedData(LinkageStatusResponse response) {
							if (!"OK".equals(response.getReturnStatus())) {
								logout();
							}
							_Handler.post(new Runnable(){
								@Override
								public void run() {
									updateSocialConnectLayout();
								}
							});
						}
						@Override
						public void onFail(Exception ex) {
							if (ResourceTaker.ISDEBUG) 
								Log.d(getClass().getName(), "FB SocialConnect fail", ex);
							logout();
							_Handler.post(new Runnable(){
								@Override
								public void run() {
									updateSocialConnectLayout();
								}
							});
						}
					};
				}
				socialConnect("fb", linkageStatusCB);
			}
		}
	}
	RestoreResponse restoreResponse = null;
	/**
	 * Shared result handler for the server link: a non-OK status or a failure logs out, so the
	 * Facebook session is not left open without a server link, and the button refresh is always
	 * posted to _Handler.
	 */
	BasicCallBack<LinkageStatusResponse> linkageStatusCB = new BasicCallBack<LinkageStatusResponse>() {

		@Override
		public void recivedData(LinkageStatusResponse response) {
			if ("OK".equals(response.getReturnStatus())) {
				FlurryAgent.logEvent("Action - FB Login");
			} else {
				logout();
			}
			_Handler.post(new Runnable(){
				@Override
				public void run() {
					updateSocialConnectLayout();
				}
			});
		}

		@Override
		public void onFail(Exception ex) {
			if (ResourceTaker.ISDEBUG) 
				Log.d(getClass().getName(), "FB SocialConnect fail", ex);
			logout();
			_Handler.post(new Runnable(){
				@Override
				public void run() {
					updateSocialConnectLayout();
				}
			});
		}
	};
	/**
	 * Fetches the server record first; an OK result is cached and the user picks how to sync,
	 * error code 404 means no server record so the device lists are backed up directly, and any
	 * other error shows the server's reason.
	 */
	private void checkSocialConnectSync() {
		showLoading(R.string.loading, R.string.loading_msg_submit, null);
		socialUtil.restore(new BasicCallBack<RestoreResponse>() {

			@Override
			public void recivedData(final RestoreResponse response) {
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						// Cached so that syncWithFB and backupWithSocialConnectRecord can use this
						// record without a second restore.
						restoreResponse = response;
						if ("OK".equals(response.getReturnStatus())) {
							dismissLoading();
							showSyncDialog();
						} else {
							// The loading dialog stays up on this path because syncWithFB shows it
							// again for the backup.
							if (response.getErCode() == 404) {
								//not found RECORD
								//backup device record directly
								syncWithFB(2);
							} else {
								dismissLoading();
								showError("", response.getReason(), new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(final DialogInterface dialog) {
										_Handler.post(new Runnable(){

											@Override
											public void run() {
												dialog.dismiss();
											}
											
										});
									}
								});
							}
						}
					}
				});
			}

			@Override
			public void onFail(final Exception ex) {
				// The failure is recorded on rat before the message is picked by exception type.
				rat.setLastError(ex);
				if (_AbstractResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "restore call fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown_loading);
				if (ex instanceof SocketTimeoutException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof SocketException) {
					strMessage = getResources().getString(R.string.error_network_timeout);
				} else if (ex instanceof HttpHostConnectException) {
					strMessage = getResources().getString(R.string.error_server_maintain);
				}
				dismissLoading();
				showError("", strMessage, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
			}
			
		});
	}
	private void showSyncDialog() {
		// Two choices: index 0 merges the server and device lists (sync type 0), and index 1 keeps
		// the device lists (sync type 2).
		CharSequence[] items = new CharSequence[]{getResources().getString(R.string.fb_sync_merge), 
													getResources().getString(R.string.fb_sync_keep_device_record)};
		new AlertDialog.Builder(_self).setTitle(getResources().getString(R.string.fb_sync_option_title))
		.setNegativeButton(getResources().getString(R.string.btnCancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: 
					//merge; synchronous fav ids;
					syncWithFB(0);
					break;
				case 1:
					//save device record
					syncWithFB(2);
					break;
				case 2:
					//merge
					syncWithFB(0);
					break;
				default:
					//merge
					syncWithFB(0);
					break;
				}
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}
	// sync type: 0 merge, 1 keep the social connect record, 2 keep the device record
	private void syncWithFB(final int intSyncType) {
		if (ResourceTaker.ISDEBUG) 
			Log.d(getClass().getName(), "syncWithFB: "+intSyncType);
		showLoading(R.string.loading, R.string.loading_msg_submit, null);
		// Types 0 and 1 need the server record, either the cached restoreResponse or a fresh
		// restore; type 2 uses the device lists only.
		if (intSyncType == 0 || intSyncType == 1 ) {
			if (restoreResponse == null) {
				// Restores again only when no cached response exists.
				socialUtil.restore(new BasicCallBack<RestoreResponse>() {

					@Override
					public void recivedData(RestoreResponse response) {
						backupWithSocialConnectRecord(restoreResponse, intSyncType);
					}

					@Override
					public void onFail(final Exception ex) {
						rat.setLastError(ex);
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "backup call fail", ex);
						String strMessage = getResources().getString(R.string.error_unknown_loading);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(R.string.error_server_maintain);
						}
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
					}
				});
			} else {
				//restoreResponse already with the FBLogin activity
				backupWithSocialConnectRecord(restoreResponse, intSyncType);
			}
		} else if (intSyncType == 2) {
			//keep device record and save to social connect server
			backupWithSocialConnectRecord(restoreResponse, intSyncType);
		}
	}
	/**
	 * Builds the final favourite and recaption lists on _Handler, sends them with
	 * socialUtil.backup, and saves them locally only after the server replies OK.
	 */
	private void backupWithSocialConnectRecord(final RestoreResponse restoreResp, final int intSyncType) {
		_Handler.post(new Runnable(){

			@Override
			public void run() {
				final List<Long> finalFavId = new ArrayList<Long>();
				final List<Long> finalRecapFavId = new ArrayList<Long>();
				// The device lists are read every time, but type 1 does not use them.
				List<Long> deviceFavId = rat.getFavPhotoId();
				List<Long> deviceRecapFavId = rat.getFavPhotoId("recaptionfavphotos");
				if (intSyncType == 0 || intSyncType == 1) {
					if (restoreResp != null) {
						// A non-OK response other than 404 ends the sync with the server's reason;
						// 404 means no server record and continues with empty server lists.
						if (!"OK".equals(restoreResp.getReturnStatus()) && restoreResp.getErCode() != 404){
							dismissLoading();
							showError("", restoreResp.getReason(), new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									_Handler.post(new Runnable(){

										@Override
										public void run() {
											dialog.dismiss();
										}
										
									});
								}
							});
							// Nothing is backed up and the local lists are left unchanged.
							return;
						}
						//restore SocialConnect server records success or no record found
						FavIdListBean favIdListBean = new FavIdListBean();
						String data = restoreResp.data;
						/**fix unformat json**/
						String recaptionData = restoreResp.recaptionData;
						// Adds braces that are missing, for example "\"id\":[5,7]" becomes
						// "{\"id\":[5,7]}", so Gson can parse the text as an object; a null or
						// empty string is left alone, Gson returns null for it, and the null
						// checks below handle that.
						if (!TextUtils.isEmpty(data)) {
							if (!data.startsWith("{")) {
								data = "{" +data;
							}
							if (!data.endsWith("}")) {
								data = data + "}";
							}
						}
						if (!TextUtils.isEmpty(recaptionData)) {
							if (!recaptionData.startsWith("{")) {
								recaptionData = "{" +recaptionData;
							}
							if (!recaptionData.endsWith("}")) {
								recaptionData = recaptionData + "}";
							}
						}
						if (ResourceTaker.ISDEBUG) 
							Log.d(getClass().getName(), "restoreResp.data: "+data);
						favIdListBean = new Gson().fromJson(data, new TypeToken<FavIdListBean>() {}.getType());
						FavIdListBean recaptionFavIdListBean = new FavIdListBean();
						recaptionFavIdListBean = new Gson().fromJson(recaptionData, new TypeToken<FavIdListBean>() {}.getType());
						List<Long> fbFavId = new ArrayList<Long>();
						List<Long> fbRecapFavId = new ArrayList<Long>();
						// A null bean or a null or empty id list leaves the server list empty.
						if (favIdListBean != null && favIdListBean.id != null && favIdListBean.id.size() > 0) {
							fbFavId.addAll(favIdListBean.id);
						}
						if (recaptionFavIdListBean != null && recaptionFavIdListBean.id != null && recaptionFavIdListBean.id.size() > 0) {
							fbRecapFavId.addAll(recaptionFavIdListBean.id);
						}
						// Merge puts the device ids first, then the server ids; for example,
						// device [1,2] and server [2,3] give [1,2,2,3] before
						// rat.distantPhotoIdList is applied.
						if (intSyncType == 0) {
							//merge both favId
							List<Long> mergedFavId = new ArrayList<Long>();
							List<Long> mergedRecapFavId = new ArrayList<Long>();
							mergedFavId.addAll(deviceFavId);
							mergedFavId.addAll(fbFavId);
							mergedFavId = rat.distantPhotoIdList(mergedFavId);
							finalFavId.addAll(mergedFavId);
							mergedRecapFavId.addAll(deviceRecapFavId);
							mergedRecapFavId.addAll(fbRecapFavId);
							mergedRecapFavId = rat.distantPhotoIdList(mergedRecapFavId);
							finalRecapFavId.addAll(mergedRecapFavId);
						} else if (intSyncType == 1) {
							//replace device common favid list with FB servers favid list
							finalFavId.addAll(fbFavId);
							finalRecapFavId.addAll(fbRecapFavId);
						}
					}
				} else {
					//keep device record and save to server directly
					finalFavId.addAll(deviceFavId);
					finalRecapFavId.addAll(deviceRecapFavId);
				}
				//After synchronized with FB servers; to backup this device favid list
				showLoading(R.string.loading, R.string.loading_msg_submit, null);
				// The backup sends both lists; only an OK reply writes them to local storage under
				// "favphotos" and "recaptionfavphotos" and turns sync on, so any failure leaves
				// the device lists untouched.
				socialUtil.backup(finalFavId, finalRecapFavId, new BasicCallBack<BackupResponse>() {

					@Override
					public void recivedData(final BackupResponse response) {
						if ("OK".equals(response.getReturnStatus())) {
							//recover to backup success
							rat.saveFavPhotoId("favphotos", finalFavId, false);
							rat.saveFavPhotoId("recaptionfavphotos", finalRecapFavId, false);
							socialUtil.setEnableSync(true);
							dismissLoading();
							updateSocialConnectLayout();
						} else {
							dismissLoading();
							showError("", response.getReason(), new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(final DialogInterface dialog) {
									_Handler.post(new Runnable(){

										@Override
										public void run() {
											dialog.dismiss();
										}
										
									});
								}
							});
						}
					}
					@Override
					public void onFail(final Exception ex) {
						rat.setLastError(ex);
						if (_AbstractResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "backup call fail", ex);
						String strMessage = getResources().getString(R.string.error_unknown_loading);
						if (ex instanceof SocketTimeoutException) {
							strMessage = getResources().getString(R.string.error_network_timeout);
						} else if (ex instanceof UnknownHostException) {
							strMessage = getResources().getString(R.string.error_no_network);
						} else if (ex instanceof SocketException) {
							strMessage = getResources().getString(R.string.error_network_timeout);
						} else if (ex instanceof HttpHostConnectException) {
							strMessage = getResources().getString(R.string.error_server_maintain);
						}
						dismissLoading();
						showError("", strMessage, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						});
					}	
				});
			}
		});
	}
	/**
	 * Same reply handling as the inline backup callback in backupWithSocialConnectRecord, with the
	 * two lists to save passed in at construction.
	 */
	private class BackupCallBack implements BasicCallBack<BackupResponse>{
		List<Long> finalFavId;
		List<Long> finalRecapFavId;
		public BackupCallBack(List<Long> finalFavId, List<Long> finalRecapFavId){
			this.finalFavId = finalFavId;
			this.finalRecapFavId = finalRecapFavId;
		}
		@Override
		public void recivedData(BackupResponse response) {
			if (ResourceTaker.ISDEBUG) 
				Log.d(getClass().getName(), "socialUtil.backup recive data status: "+response.getReturnStatus());
			// The local lists are overwritten and sync is enabled only when the server accepted
			// the backup.
			if ("OK".equals(response.getReturnStatus())) {
				rat.saveFavPhotoId("favphotos", finalFavId, false);
				rat.saveFavPhotoId("recaptionfavphotos", finalRecapFavId, false);
				socialUtil.setEnableSync(true);
				dismissLoading();
				updateSocialConnectLayout();
			} else {
				dismissLoading();
				showError("", response.getReason(), new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						_Handler.post(new Runnable(){

							@Override
							public void run() {
								dialog.dismiss();
							}
							
						});
					}
				});
			}
		}
		@Override
		public void onFail(final Exception ex) {
			rat.setLastError(ex);
			if (_AbstractResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "backup call fail", ex);
			String strMessage = getResources().getString(R.string.error_unknown_loading);
			if (ex instanceof SocketTimeoutException) {
				strMessage = getResources().getString(R.string.error_network_timeout);
			} else if (ex instanceof UnknownHostException) {
				strMessage = getResources().getString(R.string.error_no_network);
			} else if (ex instanceof SocketException) {
				strMessage = getResources().getString(R.string.error_network_timeout);
			} else if (ex instanceof HttpHostConnectException) {
				strMessage = getResources().getString(R.string.error_server_maintain);
			}
			dismissLoading();
			showError("", strMessage, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
		}
	}
	/**
	 * Posts to _Handler, so it can be called from any thread; it reads socialUtil at run time, not
	 * at call time.
	 */
	private void updateSocialConnectLayout(){
		if (ResourceTaker.ISDEBUG) 
			Log.d(getClass().getName(), "updateSocialConnectLayout");
		_Handler.post(new Runnable() {
			@Override
			public void run() {
				// Login mode shows exactly one of the login and logout buttons and hides the sync
				// controls.
				if (TYPE_LOGIN.equals(strCurrentType)) {
					txtFBEnabledSync.setVisibility(View.GONE);
					btnFBSync.setVisibility(View.GONE);
					if (socialUtil.isLogin()){
						btnFBLogout.setVisibility(View.VISIBLE);
						btnFBLogin.setVisibility(View.GONE);
					} else {
						btnFBLogout.setVisibility(View.GONE);
						btnFBLogin.setVisibility(View.VISIBLE);
					}
				} else {
					// Sync mode never shows logout; when logged in, the sync button shows the
					// cancel artwork and the enabled text while sync is on, and when logged out
					// only the login button shows.
					btnFBLogout.setVisibility(View.GONE);
					if (socialUtil.isLogin()) {
						btnFBLogin.setVisibility(View.GONE);
						btnFBSync.setVisibility(View.VISIBLE);
						if (socialUtil.isEnableSync()) {
							btnFBSync.setBackgroundResource(R.drawable.cancel_sync);
							txtFBEnabledSync.setVisibility(View.VISIBLE);
						} else {
							btnFBSync.setBackgroundResource(R.drawable.sync);
							txtFBEnabledSync.setVisibility(View.GONE);
						}
					} else {
						btnFBLogin.setVisibility(View.VISIBLE);
						txtFBEnabledSync.setVisibility(View.GONE);
						btnFBSync.setVisibility(View.GONE);
					}
				}
			}
		});
	}
}
