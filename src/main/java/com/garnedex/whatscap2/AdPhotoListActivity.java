/*
 * Shows a list of ad photos in a fragment under a custom action bar, with a bottom banner ad whose
 * source is fetched from a server, and shares an ad photo to Facebook through the app's
 * social-connect service. The banner path runs initData, then checkCompleted, then
 * initBottomBannerAd. The sharing path starts at the public publishSCADPhoto: it opens the
 * Facebook session if needed, then onSessionStateChange either publishes again or calls
 * requestNewPermissions. NewPermissionsCallBack then runs socialConnect, and a successful login
 * ends in the private publishSCADPhoto. The permission flags are shared across these callbacks and
 * are reset only by logout.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class AdPhotoListActivity extends _AbstractMenuActivity 
													implements _InterfaceSocialConnectLogin,
																	_InterfaceAdToSection {

	
	/**
	 * Assigned from getSupportActionBar in buildLayout.
	 */
	public ActionBar actionBar;
	LayoutInflater inflater;
	FrameLayout fmLayout;
	ADView adView;
	SocialUtil socialUtil; 
	
	/**
	 * One-element arrays let the anonymous banner callback in initData change these flags;
	 * isCalled is what checkCompleted tests.
	 */
	private boolean[] isCalling = new boolean[]{false};
	private boolean[] isCalled = new boolean[]{false};
	
	/**
	 * Holds the banner server reply; null after a failed fetch, and initBottomBannerAd then skips
	 * switching the ad source.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<String, String>();
	
	/**
	 * Set once in onSessionStateChange so that repeated session state changes start only one
	 * permission request; cleared by logout.
	 */
	boolean requestingFBPermission = false;
	/**
	 * Set by NewPermissionsCallBack once publish permissions are granted, so socialConnect runs
	 * once per login; cleared by logout.
	 */
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	
	/**
	 * Default callback used when a saved session is restored; it forwards state changes with no
	 * photo and no result callback.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        Session session = Session.getActiveSession();
        // Stores the active session in the bundle so onCreate can rebuild it with restoreSession
        // after recreation.
        Session.saveSession(session, savedState);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 
        if(Session.getActiveSession() != null){
        	// Passes the result of the login or permission screens back to the session so its
        	// status callbacks fire.
        	Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
        }
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		socialUtil = SocialUtil.getInstance(_self, rat);

		// Reuses the active session if there is one; otherwise it restores one from saved state or
		// creates a new one, and registers it as active so every later getActiveSession call finds
		// it.
		Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(_self, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(_self);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) { }
        }	
		
		// The inflater must exist before buildLayout, which inflates the custom action bar title
		// with it.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		// Layout comes first because the banner callback started by initData uses adView.
		buildLayout();
		initData();	
	}
	
	@Override
	public void onStart() {
		super.onStart();

		
		if (adView != null){
			adView.startAD();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

				
		if (_AbstractResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "onResume");
		}
		if (adView != null){
			adView.resumeAD();
		}
		
	    // For scenarios where the main activity is launched and user
	    // session is not null, the session state change notification
	    // may not be triggered. Trigger it if it's open/closed.
	    Session session = Session.getActiveSession();
	    // Passing a null photo and callback means an already publishable session goes through
	    // publishSCADPhoto without sharing anything, while a session without publish rights starts
	    // the one-time permission request.
	    if(session != null && (session.isOpened() || session.isClosed()) ) {
	        onSessionStateChange(session, session.getState(), null, null, null);
	    }
		
	}
	
	@Override
	public void onPause(){
		if (adView != null){
			adView.pauseAD();
		}
		
		super.onPause();
	}
	
	@Override
	public void onStop(){
		if (adView != null){
			adView.stopAD();
		}		
		
		// The ad taker's memory is released on both stop and destroy.
		rat.getADTaker().freeMemory();
		super.onStop();
	}
	
	public void onDestroy(){
		if (adView != null){
			adView.destroy();
		}	
		
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
		int id = item.getItemId();
		// The up button in the action bar just closes this activity; other items go to the parent
		// menu handling.
		if (id == android.R.id.home ) {	
			this.finish();
		}else{
			result = super.onOptionsItemSelected(item);
		}
		
        return result;
    }	

	@Override
	protected void buildLayout() {
		this.setContentView(R.layout.activity_top50imagelist);
		
		
		if (actionBar == null){
			
		}
		actionBar = getSupportActionBar();		
		// Shows the home icon, the up arrow and a custom view; the custom view is a centred title
		// text inflated below.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | 
								ActionBar.DISPLAY_HOME_AS_UP | 
								ActionBar.DISPLAY_SHOW_CUSTOM);
				
    	View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);		
		TextView txvTitle = (TextView)vwCustom.findViewById(R.id.txtTitle);
		txvTitle.setText(getResources().getString(R.string.fb_adphotolist));
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(vwCustom, params);		
		actionBar.show();

		//called the by the label to handle the up event
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		actionBar.setIcon(R.drawable.transparent_icon);
		
	      
		fmLayout = (FrameLayout) findViewById(R.id.content_frame);
		adView = (ADView)findViewById(R.id.adView);	
		// The banner view shares the ad taker held by rat, the same one freed in onStop and
		// onDestroy.
		adView.setADTaker(rat.getADTaker());		

		// Adds the photo list fragment into content_frame; buildLayout is called from onCreate.
		FragmentTransaction t = fragmentManager.beginTransaction();
		AdPhotoListFragment adPhotoImageFragment = new AdPhotoListFragment();
		t.add(R.id.content_frame, adPhotoImageFragment);
		t.commit();
		
	}

	@Override
	protected void initData() {
		// The getData return value is stored as the in-progress flag; both callback branches clear
		// it and mark the call as done.
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(Map<String, String> result) {
				// do some job when the data is return from server		
				String strSource = result.get("ADSOURCE");
				// Only the four listed sources carry an ADSETTING JSON with a vpon_country value.
				// An empty country falls back to "TW", and a value such as "jp" is upper-cased to
				// "JP" before being set as the location.
				if (strSource != null && (strSource.equals("VPON") || 
										strSource.equals("DOUBLECLICK") ||
										strSource.equals("ADMOBMED")||
										strSource.equals("ADMOB"))){
					String strAdSetting = result.get("ADSETTING");
					try {
						JSONObject jsonObject = new JSONObject(strAdSetting);
						String strVponCountry = jsonObject.getString("vpon_country");		
						if (ResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
						}						
						if (strVponCountry == null || strVponCountry.equals("")){
							strVponCountry = "TW";
						}
					    VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
					}catch (Exception e) {
						if (ResourceTaker.ISDEBUG){
							Log.d(getClass().getName(), "fail to get vpon setting: " + strAdSetting);
						}
					}
				
				}			
				
				// Stores the reply whatever its source, then marks the fetch as done so
				// checkCompleted can build the banner.
				adBottomBannerMap = result;	
				isCalled[0] = true;
				isCalling[0] = false;				
				checkCompleted();
			}
			@Override
			public void onFail(Exception ex) {
				// A null map makes initBottomBannerAd do nothing, so no banner source is switched
				// after a failed fetch.
				adBottomBannerMap = null;
				isCalled[0] = true;
				isCalling[0] = false;
				checkCompleted();
			}});
		
	}
	
	@Override
	protected void checkCompleted(){
		// Runs only after a reply or failure; the banner setup is posted through _Handler instead
		// of running on the callback's thread.
		if (isCalled[0]){
			_Handler.post(new Runnable(){
				@Override
				public void run() {
					initBottomBannerAd();	
				}});
			
		}
	}
	
	void initBottomBannerAd(){
		// Switches the banner to the ADSOURCE network, using ADPARAM as that network's parameter.
		if (adBottomBannerMap != null){
			String strSource = adBottomBannerMap.get("ADSOURCE");
			String strParam = adBottomBannerMap.get("ADPARAM");
			adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), 
				adBottomBannerMap.get("ADPARAM"));
		}		
	}
    
    @Override
    public void socialConnect(String strType, final BasicCallBack<LinkageStatusResponse> bc){  
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB get user info form facebook");
		}		
		
		showLoading(getResources().getString(R.string.loading_win_title),
				getResources().getString(R.string.loading_msg_downloadserver),
				null);	
				
		if ("fb".equals(strType)){
			// The profile id, name, email, image URL and gender, together with the session's
			// access token and the user's country, are sent to socialUtil.login.
			final MyInfoTaker myInfoTaker = new MyInfoTaker(rat, null);
			myInfoTaker.getData(new BasicCallBack<MyInfoBean>(){
				   @Override
				   public void recivedData(final MyInfoBean returnObj){
					   if (returnObj != null){
						   if (ResourceTaker.ISDEBUG){
								Log.d(getClass().getName(), "FB login to whatscap social connect");
						   }

				    		// Assumes an active session, since its access token is read here.
				    		socialUtil.login(strType,
				    			returnObj.strId,
				    			Session.getActiveSession().getAccessToken(),
				    			returnObj.strName,
				    			returnObj.strEMail,
				    			null,
				    			returnObj.strImageURL,
				    			returnObj.strGender,
				    			rat.getUserCountry(),				    		
				    			new BasicCallBack<LinkageStatusResponse>(){
									@Override
									public void recivedData(
											final LinkageStatusResponse linkageStatusResponse) {				
							    		_Handler.post(new Runnable(){
											@Override
											public void run() {			
												// The dialog is dismissed before bc runs, so bc may
												// start new UI such as another loading dialog.
												dismissLoading();
														
									    		bc.recivedData(linkageStatusResponse);
											}});
										
									}

									@Override
									public void onFail(final Exception ex) {
										_Handler.post(new Runnable(){
											@Override
											public void run() {		
												dismissLoading();
												bc.onFail(ex);
												
												// Picks the error text: a timeout or other socket
												// error gives the timeout text, an unknown host
												// gives the no-network text, and unmatched
												// exceptions keep the generic text.
												String strMessage = getResources().getString(R.string.error_unknown);
												if (ex instanceof SocketTimeoutException){
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if (ex instanceof UnknownHostException){
													strMessage = getResources().getString(R.string.error_no_network);
												}else if (ex instanceof SocketException){
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if (ex instanceof HttpHostConnectException){
													strMessage = getResources().getString(R.string.error_server_maintain);
												}
												
												// The error dialog has an empty title and a cancel
												// listener that does nothing; bc.onFail has already
												// run.
												showError("", strMessage,
														new DialogInterface.OnCancelListener(){
															@Override
															public void onCancel(DialogInterface dialog) {												
															}
												});												
											}});
									}});
				   }else{
					   // A null profile is reported to bc as a failure without an error dialog.
					   _Handler.post(new Runnable(){
						   @Override
						   public void run() {
							   dismissLoading();
							   bc.onFail(new Exception("no profile returned"));
						   }});
				   }
				}    
				public void onFail(final Exception ex){				
					// Profile fetch failures use the same message mapping and error dialog as
					// login failures.
					if (ResourceTaker.ISDEBUG){
						Log.d(getClass().getName(), "fail to get fb my info", ex);
					}
					
			    	_Handler.post(new Runnable(){
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);
							
							String strMessage = getResources().getString(R.string.error_unknown);
							if (ex instanceof SocketTimeoutException){
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if (ex instanceof UnknownHostException){
								strMessage = getResources().getString(R.string.error_no_network);
							}else if (ex instanceof SocketException){
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if (ex instanceof HttpHostConnectException){
								strMessage = getResources().getString(R.string.error_server_maintain);
							}
							
							showError("", strMessage,
									new DialogInterface.OnCancelListener(){
										@Override
										public void onCancel(DialogInterface dialog) {												
										}
							});
							
						}}); 
				}				
			});			
		}
    }
    
	/**
	 * Callback for the publish-permission request. It acts only on its first call, and only when
	 * the session is open with no exception and every publish permission has been granted.
	 */
	private class NewPermissionsCallBack implements
			Session.StatusCallback {

		private boolean called = false;
		private AdPhotoBean photoBean;
		BasicCallBack<LinkageStatusResponse> bc;
		
		@SuppressWarnings("unused")
		private NewPermissionsCallBack() {
		}

		private NewPermissionsCallBack(AdPhotoBean photoBean, 
						BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {

			// The called flag stops a second status change from this request from starting another
			// social login.
			if (!called){
				called = true;
				
				if (session != null){
		        	List<String> permissions = session.getPermissions();
		        	boolean allowPermission = checkPermissionGrant(permissions);
		    		if (ResourceTaker.ISDEBUG){
		    			Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
		    		}
			        if (exception == null && session != null && session.isOpened() && allowPermission) {
				        						
						if (photoBean != null){
						}
						// When no callback was given, it builds one that shares the photo on an
						// "OK" login status and logs out on any other status or failure.
						if (!requestedFBPermission){
							requestedFBPermission = allowPermission;
							if (bc == null){
								bc = new BasicCallBack<LinkageStatusResponse>(){
									@Override
									public void recivedData(
											LinkageStatusResponse response) {
										if ("OK".equals(response.getReturnStatus())){
											if (photoBean != null){			    							
												publishSCADPhoto(photoBean);
											}			    		
										}else{
											logout();
										}		
									}

									@Override
									public void onFail(Exception ex) {
										logout();
									}
								};
							}
							socialConnect("fb", bc);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Carries the photo and result callback of one publish attempt through the session opening, so
	 * onSessionStateChange can resume that attempt.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;
		
		@SuppressWarnings("unused")
		private SessionStatusCallback() {
		}

		private SessionStatusCallback(AdPhotoBean photoBean,
								BasicCallBack<LinkageStatusResponse> bc) {
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}

		public void call(Session session, SessionState state, Exception exception) {			
			
			onSessionStateChange(session, state, exception, photoBean, bc);
		}	
	}
	
	
	 /**
	  * Asks for the publish permissions with audience EVERYONE, but only on an open session;
	  * otherwise nothing happens and bc is never called. The request code lets onActivityResult
	  * hand the result back to the session.
	  */
	 @Override
	    public void requestNewPermissions(final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
	    	Session session = Session.getActiveSession();
		   if (ResourceTaker.ISDEBUG){
				Log.d(getClass().getName(), "FB requestNewPermissions: " + 
						"photoBean is " + (photoBean == null ? "null":"not null") + " going to call? " + (session != null && session.isOpened() && !session.isClosed()));
		   }	
	        if (session != null && session.isOpened() && !session.isClosed()) {
	        	try{
    				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
    				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                            _self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE)
                            .setCallback(newPermissionCallBack)
                            .setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
    				session.requestNewPublishPermissions(newPermissionsRequest);
    			}catch (UnsupportedOperationException e){
    				if (ResourceTaker.ISDEBUG){
    					Log.d(getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
    				}
			}
			
	        }
	    } 
    
    /**
     * Only the "fb" type is handled. When the session is not open, it opens one, and the photo and
     * bc go with the new SessionStatusCallback so onSessionStateChange resumes this publish.
     */
    @Override
	public void publishSCADPhoto(final String strType, 
			final AdPhotoBean photoBean,
			final BasicCallBack<LinkageStatusResponse> bc) {
		
    	if ("fb".equals(strType)){
    		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()){
    			Session session = Session.getActiveSession();
    	    	
    			SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
    	    	if (session != null && session.isOpened() && !session.isClosed()) {
    		    	if (ResourceTaker.ISDEBUG){
    		    		Log.d(getClass().getName(), "FB openForRead");
    		    	}
    	    		Session.OpenRequest askOpenRequest = new Session.OpenRequest(this)
    	    									.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
    	                                       .setDefaultAudience(SessionDefaultAudience.EVERYONE);
    	    		askOpenRequest.setCallback(statusCallback);
    	    			       
    	    		session.openForRead(askOpenRequest);
    	    	}else {
    		    	if (ResourceTaker.ISDEBUG){
    		    		Log.d(getClass().getName(), "FB openActiveSession with callback");
    		    	}
    		        // Opens the active session with the login UI allowed; state changes come back
    		        // through the callback created above.
    		        Session.openActiveSession(_self, true, statusCallback);
    	    	}
    		}else{
		    	// With an open session, three cases follow. Publish rights plus a social login
		    	// share at once. Publish rights without a login run socialConnect first and share
		    	// only on an "OK" status. Missing rights start a permission request.
		    	if (canPublish()){
		    		if (socialUtil.isLogin()){
			    		if (photoBean != null){
			    			publishSCADPhoto(photoBean);			    			
			    		}			    		
		    		}else{
		    			BasicCallBack<LinkageStatusResponse> callBack = 
		    					new BasicCallBack<LinkageStatusResponse>(){
								@Override
								public void recivedData(
										LinkageStatusResponse response) {
									if ("OK".equals(response.getReturnStatus())){
										if (photoBean != null){			    							
											publishSCADPhoto(photoBean);
										}			    		
									}else{
										logout();
									}
								}

								@Override
								public void onFail(Exception ex) {
									logout();	
								}};
							socialConnect(strType, callBack
						);
		    		}
		    		
		    	}else{
		    		
			    	requestNewPermissions(photoBean, bc);   		
		    	}    			
    		}
    		
    	}
    	
    }
    
    /**
     * Called for every Facebook session change, from the status callbacks and from onResume. An
     * open session with publish rights goes back to publishSCADPhoto, and an open session without
     * them starts one permission request until logout.
     */
    @Override
    public void onSessionStateChange(Session session, SessionState state, Exception exception, final AdPhotoBean adPhoto, 
    															final BasicCallBack<LinkageStatusResponse> bc) {
    	// The log lines read session and state before the open-session check below.
    	if (ResourceTaker.ISDEBUG){
    		Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : " + state.isOpened());
    	}
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : " + session.isOpened());
		}
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : " + session.isClosed());
		}
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : " + (adPhoto == null?"null":"not null"));
		}
		if (session != null && session.isOpened()) {			
			if (canPublish()){					
					publishSCADPhoto("fb", adPhoto, bc);
			}else{
		    	// Both flags must be false, so a second state change during or after a request
		    	// does not ask again.
		    	if (!requestingFBPermission && !requestedFBPermission){
		    		requestingFBPermission = true;
		    		if (ResourceTaker.ISDEBUG){
		    			Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
		    		}
		    		
		    		requestNewPermissions(adPhoto, bc);
		    	}		    		
			}
		} 

	}
    
    
    /**
     * Returns false when there is no active session or it is not open; otherwise it checks the
     * granted permissions against the publish list.
     */
    @Override
	public boolean canPublish() {
		boolean allowPermission = false;
        Session session = Session.getActiveSession();
        
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			allowPermission = checkPermissionGrant(permissions);  
		} 
		return allowPermission;
	}
    
    /**
     * Returns true only if every entry of the publish list is in the granted list. For example, a
     * required list [a, b] against granted [a] gives false, and an empty required list gives true.
     */
    @Override
	public boolean checkPermissionGrant(List<String> permissions){
		boolean contain = true;
		
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB PermissionGrant: " + permissions);
		}
		
		for (String permission: ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
			if (!permissions.contains(permission)){
				contain = false;
				break;
			}
		}
		return contain;
		
	}
    
    /**
     * Closes the session and clears its token, removes it as the active session, and resets the
     * permission flags so the next login can request permissions again. It then logs out of social
     * connect.
     */
    @Override
    public void logout(){
		Session session = Session.getActiveSession();
		if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
		}			
		Session.setActiveSession(null);
		
    	requestingFBPermission = false;
    	requestedFBPermission = false;
    	requestingSocialConnect = false;
    
    	socialUtil.logout();
    }
    
    
	/**
	 * Shares the photo only when the social utility held by rat has a non-empty connection id. An
	 * "OK" reply shows a success toast, and failures are ignored silently.
	 */
	private void publishSCADPhoto(AdPhotoBean photoBean){
		SocialUtil socialUtil = rat.getSocialUtil();
		
		String strConnectionId = socialUtil.getConnectionId();				
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "FB strConnectionId: " + strConnectionId);
		}
		if (!TextUtils.isEmpty(strConnectionId)){
			socialUtil.shareSocialConnectADPhoto(photoBean, 
								strConnectionId, null, new BasicCallBack<ShareResponse>(){
				@Override
				public void recivedData(final ShareResponse response) {
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							if (response != null && "OK".equals(response.getReturnStatus())){
								
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
							}
						}});
				}

				@Override
				public void onFail(final Exception ex) {
					_Handler.post(new Runnable(){
						@Override
						public void run() {
						}});									
				}});
			
		}		
		
	}
	
	/**
	 * For the category and tag types, returns the id and name to the caller with EXTRA_FROM set to
	 * "ADPHOTO" and closes the activity. A null or other type does nothing.
	 */
	@Override
	public void goToTargetSection(String strType, String strId, String strName) {
		if (ResourceTaker.ISDEBUG){
			Log.d(getClass().getName(), "goToTargetSection: " + strType + "/" + strId);
		}
		
		if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", strName);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			this.finish();
		}else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", strName);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			this.finish();	        					
		}		
		
	}
}
