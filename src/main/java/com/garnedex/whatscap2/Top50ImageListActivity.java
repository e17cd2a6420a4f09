/*
 * Shows the top-50 image list in a fragment under a bottom banner ad, and shares ad photos to
 * Facebook. onCreate builds the layout (action bar, ad view and an ImageListFragment) and then
 * initData fetches the banner ad source; its callback stores the result, and checkCompleted posts
 * initBottomBannerAd to the handler. The public publishSCADPhoto(type, photo, bc) opens a Facebook
 * session when none is open, asks for publish permissions when they are missing, and logs in to
 * the social service through socialConnect before the private publishSCADPhoto posts the photo.
 * Session callbacks re-enter through onSessionStateChange, and the permission flags stop repeated
 * permission requests until logout resets them.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnedex.whatscap2.Widget.CommentDialog;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.AD.VponMeditaionAD;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Acts as the host for the list fragment's ad-section, social-login and comment-dialog callbacks,
 * so the fragment's actions are carried out here.
 */
public class Top50ImageListActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin, _InterfaceAdToSection, _InterfacePhotoCommentDialog{
	public ActionBar actionBar;
	/**
	 * Set by the banner-source request: isCalled becomes true once that request ends, whether it
	 * succeeds or fails, and checkCompleted acts only after that.
	 */
	private boolean[] isCalling = {false};
	private boolean[] isCalled = {false};
	ADView adView; 
	/**
	 * Holds the banner source reply, read by the keys ADSOURCE, ADPARAM and ADSETTING; it is set
	 * to null on failure so that initBottomBannerAd skips the ad.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<String, String>();
	FrameLayout fmLayout;
	LayoutInflater inflater;
	SocialUtil socialUtil;
	/**
	 * requestingFBPermission is set when onSessionStateChange starts a permission request, and
	 * requestedFBPermission is set once NewPermissionsCallBack sees every publish permission
	 * granted; in the shown code only logout clears them again.
	 */
	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Session.getActiveSession() != null) {
			// Hands the Facebook login and permission screens' results (including
			// SocialUtil.REAUTH_ACTIVITY_CODE) to the session, which then fires its StatusCallback
			// and drives the sharing flow forward.
			Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		socialUtil = SocialUtil.getInstance(_self, rat);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		buildLayout();
		initData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The ad view follows the activity lifecycle: it starts in onStart, resumes after
		// super.onResume, pauses and stops before the super calls, and is destroyed in onDestroy.
		if(adView != null)	adView.startAD();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onResume");
	
		if(adView != null)	adView.resumeAD();
	}
	
	@Override
	public void onPause() {
		if(adView != null)	adView.pauseAD();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if(adView != null)	adView.stopAD();
		// Ad resources are freed on every stop as well as on destroy.
		rat.getADTaker().freeMemory();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		if(adView != null)	adView.destroy();
		
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnFlag = false;
		// The home (up) item closes this screen; any other item falls through to the base menu
		// handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			returnFlag = true;
		}

		if (!returnFlag) returnFlag = super.onOptionsItemSelected(item);
		return returnFlag;
	}
	@Override
	protected void buildLayout() {
		
		setContentView(R.layout.activity_top50imagelist);
		
		if(actionBar == null){
			
		}
		
		actionBar = getSupportActionBar();
		
		// Turns on the home area, the up arrow and a custom view, so the inflated title can
		// replace the default title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM); 
		
		
		//title 
		View vwCustom = inflater.inflate(R.layout.actionbar_title_center,null);
		
		
		//actionbar - LayoutParams
		// set title to Center
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		
		((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.top50));
		
		
		actionBar.setDisplayShowCustomEnabled(true);
		// The custom view uses WRAP_CONTENT with Gravity.CENTER, which puts the top-50 title text
		// in the middle of the bar.
		actionBar.setCustomView(vwCustom, params);
		
		//actionbar - show
		actionBar.show();
		
		//actionbar - backbutton
		actionBar.setDisplayHomeAsUpEnabled(true);	//show back button
		actionBar.setHomeButtonEnabled(true);
		// Swaps the app icon for a transparent drawable, so the home area shows only the up arrow.
		actionBar.setIcon(R.drawable.transparent_icon);
		
		fmLayout = (FrameLayout) findViewById(R.id.content_frame);
		
	    adView = (ADView) findViewById(R.id.adView);
		// The ad view takes its ad data from rat's ADTaker, the same taker whose memory is freed
		// in onStop and onDestroy.
		adView.setADTaker(rat.getADTaker());
		// When the fragment manager already has a fragment in content_frame, such as after the
		// activity is recreated, no second list fragment is added.
		if (fragmentManager.findFragmentById(R.id.content_frame) != null) {
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		ImageListFragment imageFragment = new ImageListFragment();	//TOP50 image list
		Bundle bundle = new Bundle();
		// The EXTRA_TYPE argument tells ImageListFragment to load the TYPE_TOP50 list.
		bundle.putString("EXTRA_TYPE", "TYPE_TOP50");
		imageFragment.setArguments(bundle);
		fragmentTransaction.add(R.id.content_frame, imageFragment);
		fragmentTransaction.commit();
		
	}
	
	/**
	 * methods to init data
	 */
	@Override
	protected void initData() {
		
		// The taker's return value is stored in isCalling; both callbacks clear it, set isCalled
		// and call checkCompleted.
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String , String>>() {
			
			@Override
			public void recivedData(final Map<String, String> data) {
				String strADSource = data.get("ADSOURCE");
				//these sources need the country setting from the AD server
				if (strADSource != null && (strADSource.equals("VPON") || strADSource.equals("DOUBLECLICK") || strADSource.equals("ADMOBMED") ||strADSource.equals("ADMOB"))) {
					String strADSetting = data.get("ADSETTING");
					try {
						// ADSETTING is parsed as JSON; a null or malformed setting, or one with no
						// vpon_country key, throws and is caught, which leaves the location
						// unchanged. For example "vpon_country":"jp" sets "JP", while an empty
						// value falls back to "TW".
						JSONObject joADSetting = new JSONObject(strADSetting);
						String strVponCountry = joADSetting.getString("vpon_country");
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
						if (strVponCountry != null && !strVponCountry.equals("")) {
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						}
						else {
							VponMeditaionAD.setLocation("TW");
						}
					} catch (Exception e) {
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get vpon setting: " + strADSetting);
					}
					
				}
				// The map is kept for every source, so initBottomBannerAd can switch the ad view
				// to it later.
				adBottomBannerMap = data;
				isCalled[0] = true;
				isCalling[0] = false;
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception ex) {
				adBottomBannerMap = null;
				isCalled[0] = true;
				isCalling[0] = false;
				checkCompleted();
			}
		
		});
		
	}
	
	/**
	 * call back method to make sure data are completed
	 */
	@Override
	protected void checkCompleted() {
		if (isCalled[0]) {
			// The ad view is switched inside a Runnable posted to _Handler, because the data
			// callback may run off that handler's thread.
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					//call back methods
					initBottomBannerAd();
					
				}
			});
		}
	}
	
	void initBottomBannerAd() {
		if(adBottomBannerMap != null){
			String adSource = adBottomBannerMap.get("ADSOURCE");
			String adParam = adBottomBannerMap.get("ADPARAM");
	    	// Passes the stored ADSOURCE and ADPARAM values to the ad view, which then shows that
	    	// source's banner.
	    	adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
	    }
	    
	}
	
	@Override
	public void socialConnect( final String type, final BasicCallBack<LinkageStatusResponse> bc
			) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");
		// The loading dialog appears before the type check; the shown code handles only the "fb"
		// type.
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);
		//facebook
		if ("fb".equals(type)) {	//connect with facebook
			// Fetches the Facebook user's profile first, because the social login below needs its
			// id, name, email, picture URL and gender.
			MyInfoTaker myInfoTaker = new MyInfoTaker(this.rat, null); // get facebook user info
			myInfoTaker.getData(new BasicCallBack<MyInfoBean>() {
				@Override
				public void recivedData(MyInfoBean infoBean) {
					if (infoBean != null) {
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB login to whatscap social connect");
						// Sends the Facebook id and the active session's access token, together
						// with the profile fields and the user's country, to the social login; the
						// null argument is passed through as is.
						socialUtil.login(
							type, infoBean.strId, Session.getActiveSession().getAccessToken(),
							infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(),
							new BasicCallBack<LinkageStatusResponse>() {
								@Override
								public void recivedData(final LinkageStatusResponse response) {
									// The result is posted to _Handler, so the loading dialog is
									// dismissed and bc is notified on the handler's thread.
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
											bc.onFail(ex);
											// Picks the error text by exception class: timeouts
											// and other socket errors give the timeout message, an
											// unknown host gives the no-network message, and
											// anything else gives the unknown-error text.
											// bc.onFail has already run before the dialog is
											// shown.
											String strMessage = getResources().getString(R.string.error_unknown);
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
											showError("", strMessage, new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
												}
											});
										}
									});
									
								}
							}
						);
					} else {
						// A null profile goes to this callback's own onFail, so it ends with the
						// same dialog dismissal, bc.onFail and error message as a failed fetch.
						onFail(new Exception("no fb my info"));
					}
				}

				@Override
				public void onFail(final Exception ex) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);
							String strMessage = getResources().getString(R.string.error_unknown);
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
							showError("", strMessage, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
								}
							});
						}
					});
				}
			});
		}
	}
	
	/**
	 * Asks facebook for the publish permissions on the open session
	 **/
	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
		Session session = Session.getActiveSession();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is " + (photoBean == null? "null" : "not null") + 
				" going to call? " + (session != null && session.isOpened() && !session.isClosed()));
		// Permissions are requested only on an open, unclosed session; otherwise nothing happens
		// and bc is not called.
		if (session != null && session.isOpened() && !session.isClosed()) {
			try {
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
				// Asks for the publish permissions with the EVERYONE audience, and routes the
				// answer to a NewPermissionsCallBack that carries the photo and bc. The request
				// code lets onActivityResult forward the result to the session.
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
						.setDefaultAudience(SessionDefaultAudience.EVERYONE)
						.setCallback(newPermissionCallBack)
						.setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch (UnsupportedOperationException e) {
				// The failure is only logged; bc is not told in this case.
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
			}
		}
	}
	
	@Override
	public void publishSCADPhoto(final String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
		if ("fb".equals(type)) {	//facebook
			// With no usable session, a session is opened through a callback that carries the
			// photo, so onSessionStateChange can finish the share once the session opens.
			if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()) {
				Session session = Session.getActiveSession();
				SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean);
				if (session != null && session.isOpened() && !session.isClosed()) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
					Session.OpenRequest openRequest = new Session.OpenRequest(this);
					openRequest.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION);
					openRequest.setDefaultAudience(SessionDefaultAudience.EVERYONE);
					openRequest.setCallback(statusCallback);
					
					session.openForRead(openRequest);
				}
				else {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openActiveSession with callback");
					// Passing true lets the Facebook login UI appear if the user has to sign in.
					Session.openActiveSession(_self, true, statusCallback);
				}
			}
			else {
				// On an open session: with publish rights, the photo is shared at once if the
				// social login already exists, or else socialConnect runs first; without publish
				// rights, the permissions are requested.
				if (canPublish()) {
						if (socialUtil.isLogin()) {
							if (photoBean != null) {
								publishSCADPhoto(photoBean);
							}
						}
						else {
							// When the caller gave no bc, a default one shares the photo after an
							// "OK" login and logs out on any other status or on failure.
							if (bc == null) {
								socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
		
									@Override
									public void recivedData(
											LinkageStatusResponse response) {
										if ("OK".equals(response.getReturnStatus())) {
											if (photoBean != null) {
												publishSCADPhoto(photoBean);
											}
										}
										else {
											logout();
										}
									}
		
									@Override
									public void onFail(Exception ex) {
										logout();
									}
									
								});
							}
							else {
								socialConnect(type, bc);
							}
						}
				}
				else {
					requestNewPermissions(photoBean, bc);
				}
			}
		}
	}

	@Override
	public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : " + (adPhoto == null? "null" : "not null"));
		// Once the session is open, a holder of publish rights re-enters publishSCADPhoto, which
		// now takes the open-session branch. Otherwise the permissions are requested only once,
		// guarded by the two flags.
		if (session != null && session.isOpened()) {
			if (canPublish()) {
				
				publishSCADPhoto("fb", adPhoto, bc);
			}
			else {
				if (!requestingFBPermission && !requestedFBPermission) {
					requestingFBPermission = true;
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
					requestNewPermissions(adPhoto, bc);
				}
			}
		}
	}
	
	@Override
	public boolean canPublish() {
		// True only when the active session is open and checkPermissionGrant finds every required
		// publish permission.
		boolean allowPublish = false;
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			allowPublish = checkPermissionGrant(permissions);
		}
		return allowPublish;
	}

	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		// Starts true and stops at the first required permission that is missing. For example, if
		// the required list is [A, B] and only A is granted, the loop breaks at B and returns
		// false. An empty required list returns true.
		boolean allowPermission = true;
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);
		for (String p: ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
			if (!permissions.contains(p)) {
				allowPermission = false;
				break;
			}
		}
		return allowPermission;
	}
	
	@Override
	public void logout() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			// Closes the session and clears its stored token, so the next share starts again at
			// the Facebook login.
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		// Resetting the flags lets a later session request the publish permissions again; the
		// social service login is then cleared as well.
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		socialUtil.logout();
	}
	
	/**
	 * Passes every session state change to onSessionStateChange, along with the photo it was built
	 * with, so the share can resume after login.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;
		private SessionStatusCallback() {
			
		}
		private SessionStatusCallback(AdPhotoBean photoBean) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception, photoBean, bc);
		}
		
	}
	
	/**
	 * Handles the answer to a publish-permission request. Only the first callback is used; a share
	 * goes ahead only with no exception, an open session, every permission granted and no earlier
	 * grant recorded.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback {
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;
		private NewPermissionsCallBack() {
			
		}
		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			//handle only the first callback
			if (!called) {
				// Later state changes on the same request, such as token refreshes, are ignored
				// from here on.
				called = true;
				
				if (session != null) {
					List<String> permissions = session.getPermissions();
					boolean allowPermission = checkPermissionGrant(permissions);
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),  "FB NewPermissionsCallBack allowPermission: " + allowPermission);
					if (exception == null && session != null && session.isOpened() && allowPermission && !requestedFBPermission) {
						// Records the grant so that a repeated callback or a new session change
						// does not start socialConnect again.
						requestedFBPermission = allowPermission;
						if (bc == null) {
							// This default bc does the same as the one in publishSCADPhoto: it
							// shares the photo after an "OK" login and logs out otherwise.
							bc = new BasicCallBack<LinkageStatusResponse>() {
	
								@Override
								public void recivedData(
										LinkageStatusResponse response) {
									if ("OK".equals(response.getReturnStatus())) {
										if (photoBean != null) {
											publishSCADPhoto(photoBean);
										}
									}
									else {
										logout();
									}
								}
	
								@Override
								public void onFail(Exception ex) {
									logout();
								}
								
							};
						}
						// Logs in to the social service with the new Facebook token; the bc chosen
						// above then decides whether the photo is shared.
						socialConnect("fb", bc);
						
					}
				}
			}
		}
	}
	
	private void publishSCADPhoto(AdPhotoBean photoBean) {
		// Reads the connection id from rat's SocialUtil rather than from the field; when the id is
		// empty, nothing is shared and no callback runs.
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB strConnectionId: " + strConnectionId);
		if (!TextUtils.isEmpty(strConnectionId)) {
			socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>() {
				@Override
				public void recivedData(final ShareResponse response) {
					// A toast appears only for a non-null "OK" reply; any other reply, and any
					// failure, ends with no message to the user.
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							if (response != null && "OK".equals(response.getReturnStatus())) {
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}

				@Override
				public void onFail(Exception ex) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			});
		}
	}

	@Override
	public void goToTargetSection(String strType, String strId, String name) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "goToTargetSection: " + strType + "/" + strId + "/" + name);
		// Each of the category, tag and extra-feature types returns the type, id and name with
		// EXTRA_FROM "ADPHOTO" under RESULTCODE_GOTOTARGETSECTION and then closes this screen, so
		// the caller can open that section. A null or other type does nothing.
		if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)) {
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
		else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)) {
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
		else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)) {
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_EXTRAFEATURE);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
	}
	
	@Override
	public void showCommentDialog(long photoId) {
		CommentDialog dialog = new CommentDialog();
		Bundle args = new Bundle();
		// The dialog reads the photo id from its arguments under EXTRA_PHOTOID, and it is shown
		// through this activity's fragment manager.
		args.putLong("EXTRA_PHOTOID", photoId);
		dialog.setArguments(args);
		dialog.show(fragmentManager, "CommentDialog");
		
	}
	
}
