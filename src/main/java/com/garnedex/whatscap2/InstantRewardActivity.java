/*
 * Hosts a three-tab pager (New and Hot photo lists, then a guide page), a bottom banner ad, and
 * Facebook sharing of ad photos. onCreate restores or creates the Facebook session and builds the
 * layout, which posts tab construction through _Handler. It then requests the banner ad source,
 * whose callback leads through checkCompleted to initBottomBannerAd. Sharing runs as a chain:
 * publishSCADPhoto(type, ...) opens the session, obtains publish permission or logs into the
 * social service as needed, and session callbacks route back through onSessionStateChange until
 * the private publishSCADPhoto can post the photo. The permission flags shared by these steps are
 * reset only by logout, while the inner TabsAdapter keeps registeredFragments and the current-tab
 * fields in step with the pager.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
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

public class InstantRewardActivity extends _AbstractMenuActivity  implements _InterfaceSocialConnectLogin, _InterfaceAdToSection, _InterfaceImageListFragment.OnLoadingInterface {
	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	public final String TAG = this.getClass().getName();	
	/**
	 * Entries are keyed by pager position and exist only between instantiateItem and destroyItem.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

	ViewPager viewPager;
	PagerSlidingTabStrip tabs;
	
	ADView adView;
	
	SettingResponse settingResponse;
	AdPhotoListResponse adPhotoListResponse;
		
	//FB Sharing
	SocialUtil socialUtil;
	
	/**
	 * Slot 0 tracks the bottom-banner ad source request started in initData; checkCompleted looks
	 * only at isCalled[0].
	 */
	boolean[] isCalling = new boolean[]{false, false, false};
	boolean[] isCalled = new boolean[]{false, false, false};
		
	LayoutInflater inflater;
	
	/**
	 * Kept in step with the pager by buildPhotoFragment and onPageSelected; holds the EXTRA_TYPE
	 * of the shown tab, for example TYPE_INSTANTREWARD_GUIDE while position 2 is shown.
	 */
	String strCurrentType = null;
		
	/**
	 * Position of the shown tab; onTabClick compares against it to treat a tap on the current tab
	 * as scroll-to-top.
	 */
	int intCurrentViewPagerItem;
		
	/**
	 * Set to the map from the ad source taker, or to null when that request fails, in which case
	 * initBottomBannerAd does nothing.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<String, String>();
	
	/**
	 * requestingFBPermission is set when onSessionStateChange first asks for publish permission,
	 * and requestedFBPermission is set once NewPermissionsCallBack sees the grant. While either is
	 * true, onSessionStateChange will not ask again, and only logout clears them.
	 */
	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
		
	/**
	 * Carries no photo or listener: handed to restoreSession, its calls reach
	 * onSessionStateChange, which then publishes nothing because adPhoto is null.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A creation screen that published returns the photo id (default -1) and a publish count;
		// a count of 0 leaves the lists untouched.
		if(requestCode == Consts.REQUESTCODE_CREATION && resultCode == RESULT_OK){
			//Get Publish Status
			Long photoId = data.getLongExtra("EXTRA_PHOTOID", -1);
			Integer count = data.getIntExtra("EXTRA_PUBLISH_COUNT", 0);
			if(count > 0){
				//Set Status To Fragment
				FragmentManager fm = this.getSupportFragmentManager();
				// Walks every fragment the manager holds, so each recaption list present gets the
				// update, not just the visible one; null entries fail the instanceof check and are
				// skipped.
				List<Fragment> flist = fm.getFragments();
				for(Fragment f : flist){
					if(f instanceof RecaptionImageListFragment){
						((RecaptionImageListFragment)f).dataSetUpdate(true, photoId, count);
					}
				}
				//Goto Recaption List
				if(viewPager != null){
					// Position 2 is the third tab added in buildPhotoFragment.
					viewPager.setCurrentItem(2);
				}
			}
		}
		
		// Forwarding to the active session lets login and permission screens started by the
		// Facebook SDK finish and fire their status callbacks. This includes the request made with
		// SocialUtil.REAUTH_ACTIVITY_CODE.
		super.onActivityResult(requestCode, resultCode, data);
		if(Session.getActiveSession() != null){
			Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FlurryAgent.logEvent("Instant Rewards");

		//Init Social Util
		socialUtil = SocialUtil.getInstance(_self, rat);
		
		//Facebook API
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		

		// An existing active session is reused; otherwise one saved in the bundle is restored with
		// statusCallback, and failing that a fresh unopened session is created and made active.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(_self, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(_self);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {			}
		}
		
		if(getIntent().getExtras() != null){
			getIntent().getExtras();
		}
		
		//Init Layout Inflater
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
		// buildLayout must run before initData, because initData's callback ends in
		// initBottomBannerAd, which uses the adView found in buildLayout.
		buildLayout();
		
						
		initData();	
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		if(adView != null) adView.startAD();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if(_AbstractResourceTaker.ISDEBUG) Log.d(TAG, "onResume");
		
		if(adView != null){
			adView.resumeAD();
		}
		
		// Replays the state of an open or closed session; with no photo passed,
		// onSessionStateChange only logs and takes no action.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null, null, null);
		}

	}

	@Override
	public void onPause() {
		if(adView != null) adView.pauseAD();
		super.onPause();
	}
	
	@Override
	public void onStop(){
		if(adView != null) adView.stopAD();
		// Ad memory held by rat's ad taker is released on every stop and again on destroy.
		rat.getADTaker().freeMemory();
		super.onStop();
	}
	
	public void onDestroy(){
		if(adView != null) adView.destroy();
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean r = false;
	    
	    switch(item.getItemId()){
	    	case android.R.id.home: 
	    		// The up arrow just finishes, returning to whichever activity started this one.
	    		finish(); //Return to parent
	    		r = true;
	    	    break;
	    	default:
	    		r = super.onOptionsItemSelected(item);
	    	    break;
	    }
	    
	    return r;
	}


	@Override
	protected void buildLayout(){
		
		this.setContentView(R.layout.activity_instantrewards);
		
		// Replaces the header with a centred custom title view; when actionBar is null the default
		// header is left unchanged.
		if(actionBar != null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP
					| ActionBar.DISPLAY_SHOW_CUSTOM);
			
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(this.getResources().getString(R.string.instantrewards_title));
				
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView (vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		
		
		adView = (ADView)this.findViewById(R.id.adView);
		adView.setADTaker(rat.getADTaker());
		
		tabs = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
		viewPager = (ViewPager) this.findViewById(R.id.pager);
		// A limit of 6 exceeds the three tabs, so the pager keeps every page alive once created,
		// and registeredFragments ends up holding all three.
		viewPager.setOffscreenPageLimit(6);
		// fragmentManager is reused if already set, else taken from the support manager;
		// TabsAdapter is built with it.
		if(fragmentManager == null) fragmentManager = this.getSupportFragmentManager();
		

		buildPhotoFragment();
	}

	@Override
	protected void initData() {
		
		// getData's return value is stored as the in-flight flag. The callback then marks the
		// request done, whether it succeeded or failed, and calls checkCompleted.
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>(){
			@Override
			public void recivedData(Map<String, String> map) {
				String source = map.get("ADSOURCE");
				// Only these four sources have a vpon_country setting read from the ADSETTING
				// JSON; other sources skip straight to storing the map.
				if(source != null && (source.equals("VPON") || source.equals("DOUBLECLICK") || source.equals("ADMOBMED") || source.equals("ADMOB"))){
					String setting = map.get("ADSETTING");
					try{
						JSONObject json = new JSONObject(setting);						
						String strVponCountry = json.getString("vpon_country");
						if(ResourceTaker.ISDEBUG) Log.d(TAG, "strVponCountry: " + strVponCountry);						
						// A missing key or a null setting throws and lands in the catch, leaving
						// the location unchanged; an empty value falls back to TW.
						if(strVponCountry != null && !strVponCountry.equals(""))
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						else
							VponMeditaionAD.setLocation("TW");
						
					} catch( Exception e ){
						if(ResourceTaker.ISDEBUG) Log.d(TAG, "fail to get vpon setting: " + setting);
					}
				}
				
				adBottomBannerMap = map;
				isCalled[0] = true;		
				isCalling[0] = false;
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception ex) {
				// Null here makes initBottomBannerAd skip the source switch.
				adBottomBannerMap = null;
				isCalled[0] = true;		
				isCalling[0] = false;
				checkCompleted();
			}
		});
	}

	@Override
	protected void checkCompleted() {
		if(
				isCalled[0]
		){	
			// Posted through _Handler so the ad source switch on adView does not run inside the
			// taker's callback.
			_Handler.post(new Runnable(){
				@Override
				public void run() {
					initBottomBannerAd();
				}});
		}
	}
	
	
	void initBottomBannerAd(){
		if(adBottomBannerMap != null){
			String adSource = adBottomBannerMap.get("ADSOURCE");
			String adParam = adBottomBannerMap.get("ADPARAM");
			adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));

		}
	}	

	
	void buildPhotoFragment(){
		// Runs on _Handler after the current work. The adapter check keeps a repeat call from
		// adding the tabs twice, while the tab selection below runs every time.
		_Handler.post(new Runnable() {
	        public void run() {
	        	
	        	if(ResourceTaker.ISDEBUG) Log.d(TAG, "buildPhotoFragment");
	        	        	
				if (viewPager.getAdapter() == null){
					viewPager.setAdapter(null);
					tabs.invalidate();
							
					// The TabsAdapter constructor attaches itself to viewPager as adapter and page
					// listener. Each addTab then appends a page whose fragment gets the Bundle as
					// arguments, so EXTRA_TYPE tells the fragment which list to show.
					TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);
					
					//Latest Photo List
					Bundle mBundle = new Bundle();
					mBundle.putString("EXTRA_TYPE", "TYPE_INSTANTREWARD_NEW");
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_new)).setIcon(R.drawable.rating_good), InstantRewardImageListFragment.class, mBundle, getString(R.string.instantrewards_new));
									
					//Hot Photo List
					mBundle = new Bundle();
					mBundle.putString("EXTRA_TYPE", "TYPE_INSTANTREWARD_HOT");
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_hot)).setIcon(R.drawable.rating_important), InstantRewardImageListFragment.class, mBundle, getString(R.string.instantrewards_hot));
											
					//Instant Reward Guide Page
					mBundle = new Bundle();
					mBundle.putString("EXTRA_TYPE", "TYPE_INSTANTREWARD_GUIDE");
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_publish)).setIcon(R.drawable.rating_favorite), InstantRewardGuideFragment.class, mBundle, getString(R.string.instantrewards_guide));
					
					
					// The strip gets the adapter as its listeners before setViewPager binds the
					// pager, so page events reaching the strip are passed on to the adapter.
					tabs.setOnTabClickListener(tabAdapter);
					tabs.setOnPageChangeListener(tabAdapter);
					tabs.setViewPager(viewPager);
				}
				
				// The first-time flag is cleared before switching, so the guide opens on its own
				// only once; later visits open the New tab.
				if(rat.isFirstTimeInstantReward()){
					rat.setIsFirstTimeInstantReward(false);
					
					//Goto Instant Reward Guide view
					viewPager.setCurrentItem(2);
					// These fields are also set here because setCurrentItem may not fire
					// onPageSelected, for example when the pager is already at position 0.
					intCurrentViewPagerItem = 2;
					strCurrentType = "TYPE_INSTANTREWARD_GUIDE";
					logFlurry("TYPE_INSTANTREWARD_GUIDE");
						
				} else {
				
					viewPager.setCurrentItem(0);
					intCurrentViewPagerItem = 0;
					strCurrentType = "TYPE_INSTANTREWARD_NEW";

					logFlurry("TYPE_INSTANTREWARD_NEW");
				}
				
	        }
		});
	}
	
	/**
	 * Maps a tab type to its analytics event: New and Hot are logged with Is Load More = N, Guide
	 * without parameters, and any other type, null included, logs nothing.
	 */
	private void logFlurry(String strTabType){
		Map<String, String> params = new HashMap<String, String>();
	    params.put("Is Load More", "N");
		
	    
		String strEvent = null;
		if("TYPE_INSTANTREWARD_HOT".equals(strTabType)){
			strEvent = "Load Instant Rewards Hot";
		} else if("TYPE_INSTANTREWARD_NEW".equals(strTabType)){
			strEvent = "Load Instant Rewards New";
		} else if("TYPE_INSTANTREWARD_GUIDE".equals(strTabType)){
			strEvent = "Load Instant Rewards Guide";
		}
		
		if(strEvent != null){
			if(ResourceTaker.ISDEBUG) Log.d(TAG, "Flurry log: " + strEvent  + "/" + params);
			if("TYPE_INSTANTREWARD_GUIDE".equals(strTabType)){
				FlurryAgent.logEvent(strEvent);				
			} else {
				FlurryAgent.logEvent(strEvent,  params);
			}

		}
	}
	
	
	@Override
	public void socialConnect(String type, final BasicCallBack<LinkageStatusResponse> bc) {
		if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB get user info form facebook");
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		if ("fb".equals(type)){
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>(){
				@Override
				public void recivedData(MyInfoBean infoBean) {
					if(infoBean != null){
						if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB login to whatscap social connect");
						socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(), 
								new BasicCallBack<LinkageStatusResponse>(){
									@Override
									public void recivedData(LinkageStatusResponse response) {
										_Handler.post(new Runnable() {
									        public void run() {
									        	dismissLoading();
									    		bc.recivedData(response);
									        }
										});
									}

									@Override
									public void onFail(final Exception ex) {
										
												_Handler.post(new Runnable() {
											        public void run() {

														dismissLoading();
														bc.onFail(ex);
													
														// Picks the message by exception type, with the
														// first match winning; anything unmatched shows the
														// generic unknown error. bc.onFail has already run,
														// so the dialog is only for the user.
														String strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_unknown);
														if(ex instanceof SocketTimeoutException){
															strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_network_timeout);
														} else if (ex instanceof UnknownHostException){
															strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_no_network);
														} else if (ex instanceof SocketException){
															strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_network_timeout);
														} else if (ex instanceof HttpHostConnectException){
															strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_server_maintain);
														}
														
														showError("", strMessage, new DialogInterface.OnCancelListener(
														){
															@Override
															public void onCancel(DialogInterface dialog) {
														}});
								        			
											        }
												});
									}	
								});
					} else {
						// A null profile is treated as a failure by calling this callback's own
						// onFail, so the dialog is dismissed and bc receives an exception saying
						// no profile came back.
						onFail(new Exception("no fb my info"));
					}
				}

				@Override
				public void onFail(final Exception ex) {
					if(ResourceTaker.ISDEBUG) Log.d(TAG, "fail to get fb my info", ex);	

							_Handler.post(new Runnable() {
						        public void run() {

									dismissLoading();
									bc.onFail(ex);
									
									String strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_unknown);
									if(ex instanceof SocketTimeoutException){
										strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_network_timeout);
									} else if (ex instanceof UnknownHostException){
										strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_no_network);
									} else if (ex instanceof SocketException){
										strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_network_timeout);
									} else if (ex instanceof HttpHostConnectException){
										strMessage = InstantRewardActivity.this.getResources().getString(R.string.error_server_maintain);
									}
									
									showError("", strMessage, new DialogInterface.OnCancelListener(
									){
										@Override
										public void onCancel(DialogInterface dialog) {
									}});
			        			
					        }
						});
				}});
		}
	}

	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
		// Asks for publish permissions only on an open session; otherwise nothing happens and bc
		// is never called. The result arrives at NewPermissionsCallBack, which on a grant connects
		// to the social service and then publishes the photo.
		Session session = Session.getActiveSession();
		if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB requestNewPermissions: photoBean is " + (photoBean==null? "null" : "not null") + " going to call? " + 
				(session != null && session.isOpened() && !session.isClosed()));
		if (session != null && session.isOpened() && !session.isClosed()){
			try {
					Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
				            .setDefaultAudience(SessionDefaultAudience.EVERYONE)
				            .setCallback(newPermissionCallBack)
				            .setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
					session.requestNewPublishPermissions(newPermissionsRequest);				
			} catch( UnsupportedOperationException e ){
				if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB requestNewPermissions fail: " + e.toString(), e);
			}
		}
	}

	@Override
	public void publishSCADPhoto(String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
		//FB Sharing
		if ("fb".equals(type)) {		
				Session session = Session.getActiveSession();
				if( session != null && session.isOpened() && !session.isClosed()){
					if(canPublish()){ //Has Publish permission 
						if(socialUtil.isLogin()){
							if(photoBean != null){
								publishSCADPhoto(photoBean);
							} 	
						} else {
							// Without a caller callback, a default one publishes on an OK linkage
							// status and logs out otherwise. A caller-supplied bc is passed
							// straight to socialConnect and no publish follows here, leaving the
							// next step to the caller.
							if(bc == null){
								//Callback not given, create one
								socialConnect(type, new BasicCallBack<LinkageStatusResponse>(){
									@Override
									public void recivedData(LinkageStatusResponse response) {
										if("OK".equals(response.getReturnStatus())){
											if(photoBean != null){
												publishSCADPhoto(photoBean);
											} 	
										} else {
											logout();
										}
									}

									@Override
									public void onFail(Exception ex) {
										logout();
									}
								});
							} else {
								socialConnect(type, bc);
							}
						}
					} else {
						//requestNewPermission, then send photo
						requestNewPermissions(photoBean, bc);
					}										
				} else {
					//Open a session; the callback carries the photo to publish
					Session session2 = Session.getActiveSession();
					// The callback remembers photoBean and bc so that, once the session opens,
					// onSessionStateChange re-enters this method with them.
					SessionStatusCallback statusCall = new SessionStatusCallback(photoBean, bc);
					// An open active session is opened for read with the read permissions;
					// otherwise openActiveSession may show the login UI and makes the resulting
					// session active.
					if (session2 != null && session2.isOpened() && !session2.isClosed()) {
						if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB openForRead");	
			            Session.OpenRequest request = new Session.OpenRequest(this)
			            		.setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
			            		.setDefaultAudience(SessionDefaultAudience.EVERYONE);
			            request.setCallback(statusCall);
			            session2.openForRead(request);
			        } else {
						if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB openActiveSession with callback");
				        Session.openActiveSession(_self, true, statusCall);
			        }
				}	
		}
	}
	
	@Override
    public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange state.isOpened() : " + state.isOpened());    	
    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange session.isOpened() : " + session.isOpened());
    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange session.isClosed() : " + session.isClosed());
    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange adPhoto : " + (adPhoto == null? "null" : "not null"));
        if ( session != null && session.isOpened() && adPhoto != null ) {        	
        	if(canPublish()){            		
        		publishSCADPhoto("fb", adPhoto, bc);            			
        	} else {  
           		if( requestingFBPermission || requestedFBPermission) {
           			//Do nothing - permission is requested once only
           		} else {          		
           			requestingFBPermission = true;
           			if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange --> requestingFBPermission");
           			requestNewPermissions(adPhoto, bc);
           		}
           	}
        }
    }
	
	@Override
	public boolean canPublish() {
        // False for a missing or unopened session; otherwise true only if every required publish
        // permission is among those granted.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
        	List<String> permissions = session.getPermissions(); 

        	return checkPermissionGrant(permissions);
        } else {
        	return false;
        }
    }
	
	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		// Starts from true, so an empty required list grants. The first required entry missing
		// from the granted list ends the loop with false, and the granted list must not be null.
		boolean allowPermission = true;

		if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB PermissionGrant: " + permissions);
		
        for(String p: ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
       		if(!permissions.contains(p)) {
       			allowPermission = false;
           		break;
       		} 
    	}		
        
        return allowPermission;		

	}		
	
	@Override
	public void logout(){
		Session session = Session.getActiveSession();
		// Tokens are cleared so a later openActiveSession starts without the old login, and the
		// active session is dropped even if it was already closed.
		if(session != null && !session.isClosed()) session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		
		// Clearing the flags lets onSessionStateChange request publish permission again after a
		// new login.
		requestingFBPermission = false;
		requestedFBPermission = false;   
		requestingSocialConnect = false;
		
		socialUtil.logout();
	}

	private void publishSCADPhoto(final AdPhotoBean photoBean){
		//FB Sharing
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB strConnectionId: " + strConnectionId);
		// An empty or null connection id means no social-service link yet. socialConnect then runs
		// and, on an OK status, this method is called again with the same photo; any other outcome
		// logs out.
		if(!TextUtils.isEmpty(strConnectionId)){
			socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>(){
				@Override
				public void recivedData(final ShareResponse response) {
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							// Only an OK return status shows the success toast; a failure or any
							// other status is silent.
							if(response != null && "OK".equals(response.getReturnStatus()))
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();					
						}				
					});				
				}

				@Override
				public void onFail(Exception ex) {
					_Handler.post(new Runnable(){
						@Override
						public void run() {
							}				
					});	
				}
			});
		} else {
			socialConnect("fb", new BasicCallBack<LinkageStatusResponse>(){
				@Override
				public void recivedData(LinkageStatusResponse response) {
					if("OK".equals(response.getReturnStatus())){
						if(photoBean != null){
							publishSCADPhoto(photoBean);
						} 	
					} else {
						logout();
					}
				}

				@Override
				public void onFail(Exception ex) {
					logout();
				}
			});
		}
	}
	
	
	@Override
	public void goToTargetSection(String strType, String strId, String name){
		// Category, tag and extra-feature targets all finish this activity with
		// RESULTCODE_GOTOTARGETSECTION and the same four extras, with EXTRA_FROM set to ADPHOTO. A
		// null or other type does nothing and the activity stays open.
		if(ResourceTaker.ISDEBUG) Log.d(TAG, "goToTargetSection: " + strType + "/" + strId+ "/ " + name );
		if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");						
			this.setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		} else if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");			
			this.setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		} else  if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)){

			Intent data = new Intent();
			Bundle extra = new Bundle();
			
			extra.putString("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_EXTRAFEATURE);
			extra.putString("EXTRA_ID", strId);
			extra.putString("EXTRA_NAME", name);
			extra.putString("EXTRA_FROM", "ADPHOTO");
			// Adding the Bundle with putExtras yields the same extras as the direct putExtra calls
			// in the branches above.
			data.putExtras(extra);
			this.setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
			finish();
		}
	}
	
	
	/**
	 * Loading notifications from the list fragments are accepted but not acted on.
	 */
	@Override
	public void onLoading(String strType) {
	}

	@Override
	public void onComplete(String strType) {
		
	}


	/**
	 * A FragmentStatePagerAdapter that builds the pager from a list of TabInfo entries and also
	 * listens to the pager and the tab strip. It writes the enclosing activity's
	 * intCurrentViewPagerItem, strCurrentType and registeredFragments.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter  implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		FragmentManager fm;
		private final ViewPager mViewPager;
		
		public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager) {
			super(fragmentManager);
			this.fm = fragmentManager;
			mContext = activity;
			mViewPager = pager;
			// Registering here makes the adapter live as soon as it is constructed; tabs added
			// later appear through notifyDataSetChanged.
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}
		
		@Override
	    public int getCount() {
	        return mTabs.size();
	    }
 
	    @Override
	    public Fragment getItem(int position) {
	    	TabInfo info = mTabs.get(position);
	    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "getItem: " + info.args.getString("EXTRA_TYPE") + "/" + info.args.getString("EXTRA_CAT"));
	    	// Creates a new fragment each time the pager asks, passing the tab's Bundle as
	    	// arguments; the state adapter saves and restores fragment state around this.
	    	return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	    }
	    
	    @Override  
	    public Object instantiateItem(ViewGroup container, int position) {
	    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "instantiateItem: " + position);
	    	// super returns either a restored or a newly made fragment, and recording it by
	    	// position lets onPageScrolled and onTabClick reach live pages.
	    	Fragment fragment = (Fragment) super.instantiateItem(container, position);
	    	registeredFragments.put(position, fragment);
	        return fragment;
	    }
	    
	    @Override  
	    public void destroyItem(ViewGroup container, int position, Object object) { 
	    	if(ResourceTaker.ISDEBUG) Log.d(TAG, "destroyItem: " + position);
	    	registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    
	    public Fragment getRegisteredFragment(int position) {
	    	return registeredFragments.get(position);
	    }
 
	    @Override
	    public CharSequence getPageTitle(int position)
	    {
	      TabInfo info = mTabs.get(position);
	      return info.title;
	    }
	    
	    /**
	     * Returns null for an out-of-range position instead of throwing.
	     */
	    public TabInfo getTabInfo(int position){
	    	TabInfo info = null;
	    	try{
	    		info = mTabs.get(position);
	    	} catch (Exception e) { }
			return info;
	    }
	    
	    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String title) {
	        TabInfo info = new TabInfo(clss, args, title);
	        // The TabInfo tag lets onTabSelected find the page index by identity;
	        // notifyDataSetChanged after each add keeps getCount in step with mTabs.
	        tab.setTag(info);
	        tab.setTabListener(this);
	        mTabs.add(info);
	        notifyDataSetChanged();
	    }
	     
	    @Override
	    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
	        Object tag = tab.getTag();
	        for (int i = 0; i < mTabs.size(); i++) {
	            // Compared by reference, so only the TabInfo object created in addTab matches.
	            if (mTabs.get(i) == tag) {	        		
	                mViewPager.setCurrentItem(i);
	            }
	        }
	    }
	    
	    final class TabInfo {
	        private final Class<?> clss;
	        private final Bundle args;
	        private final String title;
	        
	        TabInfo(Class<?> clazz, Bundle args, String title){
	        	this.clss = clazz;
	        	this.args = args;
	        	this.title = title;
	        }
	    }
	    
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) { 
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {	
		}		

		@Override
		public void onPageScrollStateChanged(int position) {
			if(ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrollStateChanged: " + position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if(ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrolled: " + position);
			// Called repeatedly during a drag. Each registered image-list fragment other than the
			// one at position, the leftmost page in view, is told to refresh, and exceptions are
			// swallowed so a fragment error does not break scrolling.
			try{
				for (int i = 0; i<registeredFragments.size();i++){
					 Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
					 if(f instanceof _InterfaceImageListFragment){
						 if(position != registeredFragments.keyAt(i)){ //Notify if fragment isnt in selected tag
							 ((_InterfaceImageListFragment)f).dataSetUpdate();
						 }
					 }
				}
			} catch(Exception e){}
			
		}

		@Override
		public void onPageSelected(int position) {
			if(ResourceTaker.ISDEBUG) Log.d(TAG, "onPageSelected: " + position);
			// Updates the shared current-tab fields before logging, so onTabClick compares against
			// the new position.
			intCurrentViewPagerItem = position;
			
			TabInfo info = mTabs.get(position);					
			Bundle args = info.args;
			strCurrentType = args.getString("EXTRA_TYPE");

			logFlurry(args.getString("EXTRA_TYPE"));
			

			//Notify Fragment is shown
			List<Fragment> flist = fm.getFragments();
			if(flist != null && flist.size() > 0){
				for(Fragment f : flist){
					if(f instanceof _InterfaceImageListFragment){
						((_InterfaceImageListFragment)f).dataSetUpdate();
					}
				}				
			}		
			
			//Refresh Banner
			if(adView != null) adView.refresh();
			
		}
	    
	    
		@Override
		public void onTabClick(int position) {
			if(ResourceTaker.ISDEBUG) Log.d(TAG, "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem );
			// A tap on the tab already shown scrolls its list to the top; a tap on another tab
			// does nothing here.
			if(intCurrentViewPagerItem == position){
				Fragment f = registeredFragments.get(intCurrentViewPagerItem);
				 if(f instanceof _InterfaceImageListFragment){
					 ((_InterfaceImageListFragment)f).scrollToTop();
				 }
			}
		}
	}
	
	
	/**
	 * Session callback that remembers an optional photo and listener and passes them with every
	 * state change to onSessionStateChange.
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
	        onSessionStateChange(session, state, exception, photoBean, bc);
	    }
	}
	/**
	 * Handles the outcome of a publish-permission request and acts only on its first invocation;
	 * later session state changes reaching the same callback are ignored.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback {
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;
        
		private NewPermissionsCallBack(){
		}
        
        private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
        	this();
        	this.photoBean = photoBean;
        	this.bc = bc;
        }
        
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
			if(!called){
	    		called = true;
	    		if(session != null){	
	    			
	    			List<String> permissions = session.getPermissions();
	    			boolean allowPermission = checkPermissionGrant(permissions);
	    			
	    			if(ResourceTaker.ISDEBUG) Log.d(TAG, "FB NewPermissionsCallBack allowPermission: " + allowPermission);
	    			
	    			// Proceeds only with no error, an open session, the permissions granted and no
	    			// earlier grant recorded. Setting requestedFBPermission then blocks repeat
	    			// requests in onSessionStateChange and a second connect from any other
	    			// permission callback.
	    			if(exception == null && session != null && session.isOpened() && allowPermission && !requestedFBPermission){
	    				requestedFBPermission = allowPermission;
	    				// With no caller callback, the default one publishes the photo on an OK
	    				// linkage status and logs out otherwise, matching the one in
	    				// publishSCADPhoto.
	    				if(bc == null){
	    					bc = new BasicCallBack<LinkageStatusResponse>(){
	    						@Override
	    						public void recivedData(LinkageStatusResponse response) {
	    							if("OK".equals(response.getReturnStatus())){
	    								if(photoBean != null){
	    									publishSCADPhoto(photoBean);
	    								} 	
	    							} else {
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
	}}
