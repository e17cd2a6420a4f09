/*
 * Shows a three-tab pager of image lists (hot, new, favourite) for one category, a bottom banner
 * ad, and a Facebook flow for sharing ad photos; a confirmed pick is passed back to the caller.
 * onCreate reads the category, builds the layout (which posts the pager setup to _Handler) and
 * starts loading the banner source, whose callback leads through checkCompleted to
 * initBottomBannerAd. Sharing starts at publishSCADPhoto(type, ...): it opens a session, or asks
 * for publish permissions through NewPermissionsCallBack, or runs socialConnect before the private
 * publishSCADPhoto shares the photo. requestingFBPermission and requestedFBPermission stop repeat
 * permission requests until logout clears them.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class PickFootballRecaptionActivity  extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin, _InterfaceAdToSection{
	
	/**
	 * Default category id, used when the launching intent carries no extras.
	 */
	public static final String FOOTBALLRECAPTION_CATID="1";
	
	
	/**
	 * Intent extra key for the category id; the same id is handed to every tab's fragment
	 * arguments under "EXTRA_CAT".
	 */
	public static final String EXTRA_CAT = "EXTRA_CAT";
	
	/**
	 * Keyed by pager position. TabsAdapter adds an
	 * entry in instantiateItem and removes it in destroyItem; onPageScrolled reads it.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	
	/**
	 * Set in onCreate before buildLayout, which needs it to inflate the custom action bar view.
	 */
	LayoutInflater inflater;
	
	String strCurrentCatId;
	SettingResponse settingResponse;
	
	SocialUtil socialUtil;
	
	PagerSlidingTabStrip tabs;
	/**
	 * Index of the visible pager page: reset to 0 when the pager is built and updated by
	 * TabsAdapter.onPageSelected.
	 */
	int intCurrentViewPagerItem;
	ADView adView;
	ViewPager viewPager;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A pick confirmed in the child screen is handed straight to this activity's caller, and
		// this screen closes. super is called in every case.
		if(requestCode== Consts.REQUESTCODE_PICK_RECAPTION && resultCode==RESULT_OK){
			if(rat.ISDEBUG){
				Log.d(this.getClass().getName(), "return data for: REQUESTCODE_PICK_RECAPTION");
			}
			setResult(RESULT_OK, data);
			finish();
		}
			
		super.onActivityResult(requestCode, resultCode,data);
		
	}

	/**
	 * Set nowhere in this class.
	 */
	AdPhotoListResponse adPhotoListResponse;
	
	/**
	 * Flags for each asynchronous load. Only slot 0, the bottom banner source, is set or read in
	 * this class.
	 */
	boolean[] isCalling={
		false
		,false,
		false
	};
	boolean[] isCalled={
		false
		,false,
		false
	};
	
	
	/**
	 * Last banner source map: ADSOURCE and ADPARAM are read from it. Set to null when loading
	 * fails, so initBottomBannerAd then does nothing.
	 */
	Map<String,String> adBottomBannerMap = new HashMap<String, String>();
	
	/**
	 * requestingFBPermission is set once a permission request starts and requestedFBPermission
	 * once publish permissions are granted. onSessionStateChange needs both false before it asks
	 * again. Only logout resets them.
	 */
	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	 
	/**
	 * Built with the no-argument constructor, so it carries no photo or callback. Passed to
	 * onSessionStateChange, it would only log.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		socialUtil = rat.getSocialUtil();
		if(getIntent().getExtras()!=null){
			Bundle extras = getIntent().getExtras();
			if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "extras' catid ? "+extras.getString(EXTRA_CAT));
			strCurrentCatId = CommonUtil.checkStringNull(extras.getString(EXTRA_CAT), FOOTBALLRECAPTION_CATID);
		}else{
			strCurrentCatId = FOOTBALLRECAPTION_CATID;
		}
		
		inflater = (LayoutInflater) 
				getSystemService( 
						Context.LAYOUT_INFLATER_SERVICE);
			buildLayout();
		
		initData();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onStart() {
		super.onStart();
		// adView is set in buildLayout. The null checks in the lifecycle methods cover calls
		// before it is found.
		if(adView!=null) adView.startAD();
	}
	@Override
	public void onResume() {
		super.onResume();
		if(_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(),"onResume");
		
		if (adView != null) {
			adView.resumeAD();
		}
		
		    // Replays the current Facebook session state on resume. Because no photo is passed,
		    // onSessionStateChange only logs on this path.
		    Session session = Session.getActiveSession();
		    if (session != null && (session.isOpened() || session.isClosed()) ) {
		            onSessionStateChange(session, session.getState(), null, null, null);
		    }
		
	}
	@Override
	public void onPause() {
		if (adView != null) {
			adView.pauseAD();
		}
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if(adView!=null) adView.stopAD();
		// The ad taker's memory is released both here and in onDestroy.
		rat.getADTaker().freeMemory();
		super.onStop();
		
	}
	
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean needNotCallSuperItem = false;
		// The action bar's home/up button closes the screen and consumes the event. Other items go
		// to the superclass.
		if(item.getItemId()==android.R.id.home){
			finish();
			needNotCallSuperItem = true;
		}
		
		return needNotCallSuperItem ? true:super.onOptionsItemSelected(item); 
		
	}
	
	@Override
	protected void buildLayout() {
		
		setContentView(R.layout.activity_footballrecaption);
		
		// The title is a custom centred view shown together with the up arrow. The icon is set to
		// a transparent drawable.
		if(actionBar!=null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME|ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_CUSTOM);
			View vwCustom = (View)inflater.inflate(R.layout.actionbar_football_recaption, null);
			ActionBar.LayoutParams lpCustom = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, lpCustom);
			actionBar.show();
			
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
			
		}
		
		adView = (ADView)findViewById(R.id.adView);
		adView.setADTaker(rat.getADTaker());
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		int color = getResources().getColor(R.color.actionbar_text_yellow);
		tabs.setTextColor(color);
		
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 5 is more than the three tabs need, so once created, no page is destroyed
		// while swiping between tabs.
		viewPager.setOffscreenPageLimit(5);
		
		if(fragmentManager == null) fragmentManager =getSupportFragmentManager();
		
		
		// Must run after viewPager, tabs and fragmentManager are assigned, because the posted
		// runnable uses all three.
		buildPhotoFragment();
		
	}
	@Override
	protected void initData() {
	
		// Whether a load is in progress is taken from the return value of getData. The callback
		// then marks the slot done whether it succeeds or fails, and calls checkCompleted.
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>(){

			@Override
			public void recivedData(
					final Map<String, String> data) {
				String strADTYPE = data.get("ADSOURCE");
				// Only these four sources carry a Vpon country. It is read from the ADSETTING JSON
				// under "vpon_country" and upper-cased: "tw" becomes "TW". An empty value also
				// gives "TW". A parse error or missing key is only logged and leaves the location
				// unchanged.
				if (strADTYPE != null	&& (strADTYPE.equals("VPON")
							|| strADTYPE.equals("DOUBLECLICK")
							|| strADTYPE.equals("ADMOBMED")
							|| strADTYPE.equals("ADMOB"))) {
					
						String strADSetting = data.get("ADSETTING");
					
						JSONObject adSettingJsonObject;
						try {
							adSettingJsonObject = new JSONObject(strADSetting);
							String strVponCountry = adSettingJsonObject.getString("vpon_country");
							if (ResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "strVponCountry: "	+ strVponCountry);
							}
							if(strVponCountry!=null && !strVponCountry.equals("")){
								VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
							}else{
								VponMeditaionAD.setLocation("TW");
							}
						} catch (Exception e) {
							if (ResourceTaker.ISDEBUG) {
								Log.d(getClass().getName(), "fail to get vpon setting: "	+ strADSetting);
							}
						}
					}
					// Stored for every source, including those outside the four above.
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
	
	void buildPhotoFragment(){
		
		// Posted rather than run inline, so the pager is built after onCreate has returned.
		// Because of the adapter check below, a second call only resets the page to the first tab.
		_Handler.post(new Runnable(){

			@Override
			public void run() {
				if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "buildPhotoFragment");
				
				if(viewPager.getAdapter() == null){
					viewPager.setAdapter(null);
					tabs.invalidate();
					// The TabsAdapter constructor attaches itself to viewPager as adapter and page
					// listener. Each addTab then appends a tab and notifies the pager.
					TabsAdapter pagerAdapter = new TabsAdapter(_self, viewPager, fragmentManager);
					Bundle args = new Bundle();
					// All three tabs create the same fragment class. Only EXTRA_TYPE (TYPE_HOT,
					// TYPE_NEW, TYPE_FAV) tells them apart; EXTRA_CAT is the same for all.
					args.putString("EXTRA_TYPE", "TYPE_HOT");
					args.putString("EXTRA_CAT", strCurrentCatId);
					pagerAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_hot))
		            .setIcon(R.drawable.rating_important),
		            PickFootballRecaptionImageListFragment.class, args, getString(R.string.type_hot));
					
					args = new Bundle();
					args.putString("EXTRA_TYPE", "TYPE_NEW");
					args.putString("EXTRA_CAT", strCurrentCatId);
					pagerAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_new))
			            .setIcon(R.drawable.rating_good),
			            PickFootballRecaptionImageListFragment.class, args, getString(R.string.type_new));
					
					args = new Bundle();
					args.putString("EXTRA_TYPE", "TYPE_FAV");
					args.putString("EXTRA_CAT", strCurrentCatId);
					
					pagerAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_fav))
	            .setIcon(R.drawable.rating_favorite),
				            PickFootballRecaptionImageListFragment.class, args, getString(R.string.type_fav));
					
					// setViewPager makes the strip the pager's page listener. Setting the adapter
					// as the strip's listener keeps onPageSelected and onPageScrolled reaching it.
					tabs.setViewPager(viewPager);
					tabs.setOnPageChangeListener(pagerAdapter);
				}
				viewPager.setCurrentItem(0);
				intCurrentViewPagerItem = 0;
			}
			
		});
	}
	
	@Override
	protected void checkCompleted() {
		
		// bottom banner source loaded
		if(isCalled[0]){
			_Handler.post(new Runnable(){

				@Override
				public void run() {
					initBottomBannerAd();	
				}
			});
		}
	}
	
	void initBottomBannerAd(){
		
		if(adBottomBannerMap!=null){
			String adSource = adBottomBannerMap.get("ADSOURCE");
			String strADSetting = adBottomBannerMap.get("ADPARAM");
			
				// Switches the ad view to the loaded source, with ADPARAM as its parameter.
				adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
		}
	}
	
	@Override
	public void socialConnect(final String type,final BasicCallBack<LinkageStatusResponse> bc) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		if("fb".equals(type)){
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>(){

				@Override
				public void recivedData(MyInfoBean infoBean) {
					if(infoBean!=null){
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB login to whatscap social connect");
						// Session.getActiveSession() is read here, so an active session is needed
						// at this point.
						socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), 
								infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, 
								infoBean.strGender, rat.getUserCountry(), new BasicCallBack<LinkageStatusResponse>(){

							@Override
							public void recivedData(final LinkageStatusResponse response) {
										_Handler.post(new Runnable(){

											@Override
											public void run() {
												
												dismissLoading();
												bc.recivedData(response);
												
											}
											
										});
								
							}

							@Override
							public void onFail(final Exception ex) {
								_Handler.post(new Runnable(){

									@Override
									public void run() {
										dismissLoading();
										bc.onFail(ex);
										// The exception class picks the message: a timeout or
										// socket error gives the timeout text, and an unknown host
										// gives the no-network text. Any other exception keeps the
										// unknown-error text.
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
										
										showError("", strMessage, new DialogInterface.OnCancelListener(){

											@Override
											public void onCancel(
													DialogInterface dialog) {
											}
											
										});
									}
									
								});
								
							}
						});
					} else {
						// A null profile is treated as a failure. It goes through the same handler
						// as a network error and shows the unknown-error message.
						onFail(new Exception("no fb my info"));
					}
					
				}

				@Override
				public void onFail(final Exception ex) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable(){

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
							showError("", strMessage, new DialogInterface.OnCancelListener(){

								@Override
								public void onCancel(
										DialogInterface dialog) {
								}
								
							});
							
						}
						
					});
					
				}
				
			});
		}
		
	}
	
	/**
	 * Carries the photo and result callback from publishSCADPhoto(type, ...) across the session
	 * opening. Each state change then continues in onSessionStateChange.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;
		private SessionStatusCallback(){
			
		}
		private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        	PickFootballRecaptionActivity.this.onSessionStateChange(session, state, exception, photoBean, bc);
	    }
	}
	
	@Override
	public void onSessionStateChange(Session session, SessionState state,
			Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
		
		
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : "+state.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : "+session.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : "+session.isClosed());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : "+(adPhoto==null ? "null" : "not null"));
		if (session != null && session.isOpened() && adPhoto!=null) {
			if(canPublish()){
					publishSCADPhoto(adPhoto);
			}else{
				if(!requestingFBPermission && !requestedFBPermission){
					requestingFBPermission=true;
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
					requestNewPermissions(adPhoto, bc);
				}
			}
		}	
	}
	
	/**
	 * Shares the photo using the social service's connection id. If that id is empty, nothing is
	 * sent. Success shows a toast after a status of "OK"; a failure shows nothing.
	 */
	private void publishSCADPhoto(AdPhotoBean scadPhotoBean){
	
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB strConnectionId: "+strConnectionId);
		if(!TextUtils.isEmpty(strConnectionId)){
			socialUtil.shareSocialConnectADPhoto(scadPhotoBean, strConnectionId, null, new BasicCallBack<ShareResponse>(){
				@Override
				public void recivedData(final ShareResponse response) {
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							if(response!=null && "OK".equals(response.getReturnStatus())){
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				}

				@Override
				public void onFail(final Exception ex) {
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							
						}
					});
					
				}
			
			});
		}
	}
	
	@Override
	public void publishSCADPhoto(String type, final AdPhotoBean scadPhotoBean, BasicCallBack<LinkageStatusResponse> bc) {
		if("fb".equals(type)){
			if(Session.getActiveSession()==null || !Session.getActiveSession().isOpened() || Session.getActiveSession().isClosed()){
				Session session = Session.getActiveSession();

				Session.StatusCallback statusCallback = new SessionStatusCallback(scadPhotoBean, bc);
				if (session != null && session.isOpened() && !session.isClosed()) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openForRead");
					Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
					request.setCallback(statusCallback);
					session.openForRead(request);
				} else {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB openActiveSession with callback");
		    		// The second argument set to true lets the library show its login UI.
		    		// statusCallback here is the local one that carries the photo, not the field.
		    		Session.openActiveSession(_self, true, statusCallback);
				}
				
			}else{
				if(canPublish()){
					if(socialUtil.isLogin()){
						publishSCADPhoto(scadPhotoBean);
					}else{
						// Without a caller callback, a default one shares the photo after an "OK"
						// login and logs out otherwise. A caller-supplied bc gets the login result
						// instead, and this method does not share the photo then.
						if(bc==null){
							socialConnect(type, new BasicCallBack<LinkageStatusResponse>(){

								@Override
								public void recivedData(
										LinkageStatusResponse response) {
									if("OK".equals(response.getReturnStatus())){
										if(scadPhotoBean!=null){
											publishSCADPhoto(scadPhotoBean);
										}
									}else{
										logout();	
									}
								}

								@Override
								public void onFail(Exception ex) {
									logout();
								}
								
							});
						}else{
							socialConnect(type, bc);
						}
						
					}
				}else{
					requestNewPermissions(scadPhotoBean, bc);
				}
				
			}
			
			
		}
	}
	
	
	@Override
	public void requestNewPermissions(AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {

		Session session = Session.getActiveSession();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB requestNewPermissions: photoBean is "+(adPhoto==null ? "null":"not null")+" going to call? "+(session != null && session.isOpened() && !session.isClosed()));
		
		if (session != null && session.isOpened() && !session.isClosed()) {
	    	try{
		    	Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(adPhoto, bc);
		    	Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
										.setDefaultAudience(SessionDefaultAudience.EVERYONE)
										.setCallback(newPermissionCallBack)
										.setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
		    	session.requestNewPublishPermissions(newPermissionsRequest);
	    	}catch(UnsupportedOperationException e){
	    		if (rat.ISDEBUG) Log.d(this.getClass().getName(), "FB requestNewPermissions fail: "+e.toString(), e);
	    	}
	    }
		
	}
	/**
	 * Handles the result of a publish-permission request. When the permissions are granted, it
	 * connects to the social service and then shares the photo it carries.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback{
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;
		private boolean called = false;
		private NewPermissionsCallBack(){
			
		}
		private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
			this();
			this.photoBean = photoBean;
			this.bc = bc;
		}
		@Override
		public void call(Session session, SessionState state, Exception exception) {

			// only handle the first callback
			if(!called){
				called = true;
				if(session!=null){
					
					boolean allowPermission = false;
					
					List<String> permissions = session.getPermissions();
					allowPermission = checkPermissionGrant(permissions);
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: "+allowPermission);
					// Proceeds only with no error, an open session, all publish permissions
					// granted, and no earlier grant handled. Setting requestedFBPermission stops
					// onSessionStateChange from asking again.
					if(exception==null && session!=null
							&& session.isOpened() && allowPermission
							&& !requestedFBPermission){
						requestedFBPermission = allowPermission;
						if(bc==null){
							// Same default as in publishSCADPhoto(type, ...): share after an "OK"
							// login, otherwise log out.
							bc = new BasicCallBack<LinkageStatusResponse>(){

								@Override
								public void recivedData(
										LinkageStatusResponse response) {
									if("OK".equals(response.getReturnStatus())){
										if( NewPermissionsCallBack.this.photoBean!=null){
											publishSCADPhoto(NewPermissionsCallBack.this.photoBean);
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
	@Override
	public boolean canPublish(){
		Session session = Session.getActiveSession();
		boolean allowPermission = false;
		if(session!=null && session.isOpened()){
			List<String> permissions = session.getPermissions();
			allowPermission = checkPermissionGrant(permissions); 
			
		}
		return allowPermission;
	}
	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		boolean allowPermission = true;
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: "+permissions);
		for(String p: ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
			if(!permissions.contains(p)){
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
			
			session.closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
		
		requestingFBPermission = false;
		requestedFBPermission = false;
		requestingSocialConnect = false;
		socialUtil.logout();
	}
	
	@Override
	public void goToTargetSection(String strType, String strId, String name){
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "goToTargetSection: "+strType+"/"+strId+"/"+name);
		if(URLScheme2TargetUtil.TYPE_CAT.equals(strType)){
			Intent data = new Intent();
			
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
	}
	
	/**
	 * Pager adapter, action-bar tab listener and page listener in one. Page positions are indexes
	 * into mTabs, in the order addTab was called.
	 */
	public class TabsAdapter extends FragmentPagerAdapter
	        implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	    private final Context mContext;
	    
	    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	    /**
	     * The same manager given to the superclass. onPageSelected reads its fragments to refresh
	     * them.
	     */
	    FragmentManager fm;
	    private final ViewPager mViewPager;
	    
	    final class TabInfo {
	        private final Class<?> clss;
	        private final Bundle args;
	        private final String title;

	        TabInfo(Class<?> _class, Bundle _args, String _title) {
	            clss = _class;
	            args = _args;
	            title = _title;
	        }
	    }

	    public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager) {
	        super(fragmentManager);
	        fm = fragmentManager;
	        mContext = activity;
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }

	    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String title) {
	        TabInfo info = new TabInfo(clss, args, title);
	        // The TabInfo is the tab's tag, so onTabSelected can find its index by identity.
	        tab.setTag(info);
	        tab.setTabListener(this);
	        mTabs.add(info);
	        // Tells the pager that getCount has grown by one.
	        notifyDataSetChanged();
	    }

	    @Override
	    public void onPageScrollStateChanged(int position) {
	    	if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageScrollStateChanged: "+position);
	    	
	    	
	    }

	    @Override
	    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    	// Refreshes each registered list fragment whose position differs from position.
	    	// Example: with pages 0, 1 and 2 registered and position 1, pages 0 and 2 call
	    	// dataSetUpdate. Exceptions thrown here are ignored.
	    	if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageScrolled: "+position);
	    	
	    	try {
	    		// refresh every registered list fragment except the one at the current position
	    		SparseArray<Fragment> list = PickFootballRecaptionActivity.this.registeredFragments;
	    		for(int i=0; i<list.size(); i++){
	    			Fragment f = list.get(list.keyAt(i));
	    			if (f instanceof RecaptionImageListFragment) {
	    				if (position != list.keyAt(i)) {
	    					((RecaptionImageListFragment) f).dataSetUpdate();
	    				}
	    			}
	    		}
	    		
	    	}catch(Exception e){}
	    	
	    }
	    
	    @Override
	    public void onPageSelected(int position) {
	    	if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPageSelected: "+position);
	    	
	    	// Records the selected page, then refreshes every list fragment the manager holds,
	    	// including the one now shown.
	    	intCurrentViewPagerItem = position;
	    	List<Fragment> flist = fm.getFragments();
	    	//refresh all the list fragments
	    	if(flist!=null){
		    	for(Fragment f: flist){
		    		if(f instanceof RecaptionImageListFragment){
		    			
		    			RecaptionImageListFragment mediaFragment = (RecaptionImageListFragment)f;
		    			mediaFragment.dataSetUpdate();
		    			
		    		}
		    	}
	    	}
	    }

	    @Override
	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }

	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Object tag = tab.getTag();
	        
	        // Finds the tab by comparing its tag to each TabInfo by reference, then moves the
	        // pager there.
	        for (int i=0; i<mTabs.size(); i++) {
	            if (mTabs.get(i) == tag) {
	                mViewPager.setCurrentItem(i);
	            }
	        }
	    }

	    @Override
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    }
	    
	    @Override
	    public android.support.v4.app.Fragment getItem(int position) {
	        TabInfo info = mTabs.get(position);
	        if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "getItem: "+info.args.getString("EXTRA_TYPE")+"/"+info.args.getString("EXTRA_CAT"));
	        return android.support.v4.app.Fragment.instantiate(mContext, info.clss.getName(), info.args);
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	    	 if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "instantiateItem: "+position);
	        // The superclass may return an existing fragment, not one from getItem. Either way it
	        // is recorded under its position for onPageScrolled.
	        android.support.v4.app.Fragment fragment = (android.support.v4.app.Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position, fragment);
	        return fragment;
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	 if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "destroyItem: "+position);
	        // Removed before the superclass detaches it, so onPageScrolled never sees a destroyed
	        // page.
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    public Fragment getRegisteredFragment(int position){
	    	return registeredFragments.get(position);
	    }
	    @Override
	    public int getCount() {
	        return mTabs.size();
	    }
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	// The title shown by the tab strip: the same string as the action bar tab text.
	    	TabInfo info = mTabs.get(position);
	        return info.title;
	    }
	}
	
}
