/*
 * Shows a five-tab caption image browser with a bottom banner ad, a camera prompt that fades out,
 * and a Facebook sharing flow. onCreate restores or creates the Facebook Session, builds the
 * layout, and starts two async fetches in initData, one for the banner ad source and one for extra
 * features. Each fetch callback sets its isCalled flag, and checkCompleted posts
 * initBottomBannerAd once both have finished. Sharing enters through the public publishSCADPhoto,
 * which chains session opening, publish permission requests and social-connect login through
 * SessionStatusCallback, NewPermissionsCallBack and onSessionStateChange until the private
 * publishSCADPhoto shares the photo. Navigation to other sections is handed back to the caller
 * through setResult and finish.
 */
package com.garnedex.whatscap2;

import android.app.Activity;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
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

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

/**
 * Implements the social-connect, ad-to-section and image-list loading interfaces; the two loading
 * callbacks near the end are empty, so only the social and section methods do work here.
 */
public class RecaptionActivity extends _AbstractMenuActivity
implements _InterfaceSocialConnectLogin, _InterfaceAdToSection, _InterfaceImageListFragment.OnLoadingInterface{
	
	/**
	 * getClass() resolves at runtime, so a subclass instance logs under its own fully qualified
	 * name.
	 */
	public final String TAG = getClass().getName();
	
	
	//--------------------------------
	LayoutInflater inflater;
	/**
	 * llCamera is the container that appResumeCallBack shows and fades out; btnCamera is its click
	 * target and loses its listener once the fade starts.
	 */
	View llCamera, btnCamera;
	ViewPager viewPager;
	PagerSlidingTabStrip tabs;
	/**
	 * Keys are pager positions (0 to 4); instantiateItem adds entries and destroyItem removes them.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
	/**
	 * Index 0 tracks the bottom banner ad source request and index 1 the extra features request;
	 * isCalling holds the boolean each getData call returns, while checkCompleted reads only
	 * isCalled[0] and isCalled[1].
	 */
	boolean[] isCalling = {false,false,false};
	boolean[] isCalled = {false,false,false};
	
	//-------------------------------
	ADView adView;
	SettingResponse settingResponse;
	AdPhotoListResponse adPhotoListResponse;
	/**
	 * Set by the extra features callback and nulled on failure; appResumeCallBack decides from it
	 * whether to show the camera prompt.
	 */
	ExtraFeaturesResponse extraFeaturesResponse;
	
	/**
	 * Obtained in onCreate and used by socialConnect and logout; the private publishSCADPhoto
	 * declares a local of the same name taken from rat.getSocialUtil() instead.
	 */
	SocialUtil socialUtil;
	
	//------------------------
	public static final String EXTRA_CAT = "EXTRA_CAT";
	/**
	 * EXTRA_TYPE of the selected tab, set to TYPE_HOT by buildPhotoFragment and replaced in
	 * onPageSelected.
	 */
	String strCurrentType = null;

	/**
	 * Empty string when the launching intent carries no extras at all.
	 */
	String strCurrentCatId;
	
	/**
	 * Replaced wholesale by the banner callback response, or set to null on failure, which makes
	 * initBottomBannerAd skip switching the ad source.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<String, String>();
	/**
	 * onSessionStateChange asks for publish permissions only while both of these flags are false;
	 * NewPermissionsCallBack sets requestedFBPermission, and only logout clears them.
	 */
	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;
	/**
	 * Page index last selected; onTabClick compares a tapped tab against it to detect a tap on the
	 * tab already shown.
	 */
	int intCurrentViewPagerItem;
	boolean bnFirstShowCameraButton = false;
	/**
	 * True while the camera prompt is visible or fading, so another app resume does not restart
	 * it; cleared when the fade animation ends.
	 */
	boolean bnCameraButtonIsShowing = false;

	/**
	 * When the creation screen returns OK with a positive publish count, every
	 * RecaptionImageListFragment is told to refresh with the new photo id and count, and the pager
	 * jumps to the creation tab. A count of 0 skips both steps.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == Consts.REQUESTCODE_CREATION && resultCode == Activity.RESULT_OK){
			// Defaults to -1 when the result carries no photo id, matching the -1 that the
			// creation tab bundle starts with.
			Long photoId = data.getLongExtra("EXTRA_PHOTOID", -1);
			Integer count = data.getIntExtra("EXTRA_PUBLISH_COUNT", 0);
			if(count > 0){
				FragmentManager fm = getSupportFragmentManager();
				List<Fragment> flist = fm.getFragments();
				for(Fragment f : flist){
					if(f instanceof RecaptionImageListFragment){
						((RecaptionImageListFragment)f).dataSetUpdate(true,photoId,count);
					}
				}
				if(viewPager != null){
					// Index 2 is the TYPE_CREATION tab, the third tab added in buildPhotoFragment.
					viewPager.setCurrentItem(2);
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
        // Facebook login and the publish permission request started with REAUTH_ACTIVITY_CODE
        // finish only when the active session receives this result.
        Session activeSession = Session.getActiveSession();
        if(activeSession != null){
        	activeSession.onActivityResult(this._self, requestCode, resultCode, data);
        }
	}
	
	/**
	 * Runs in this order: registers the resume callback, gets SocialUtil, restores or creates the
	 * Facebook session, reads the category id, then calls buildLayout and initData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addAppResumeCallBack(appResumeCallBack);
		
		socialUtil = SocialUtil.getInstance(this._self,rat);
		
	    Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
	    		
		Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // statusCallback is the no-argument SessionStatusCallback, so session changes from
                // a restored session reach onSessionStateChange without a photo and only log.
                session = Session.restoreSession(this._self, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this._self);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
           }
        }
		
		
		
		if(getIntent().getExtras() != null)strCurrentCatId = CommonUtil.checkStringNull(getIntent().getExtras().getString(EXTRA_CAT),"");
		else strCurrentCatId = "";
		// The inflater must be set before buildLayout, which uses it to inflate the centered
		// action bar title.
		inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(adView != null){
			adView.startAD();
		}
	}
    @Override
    public void onResume() { 
		super.onResume();
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "onResume");
		if(adView != null){
			adView.resumeAD();
		}
        Session session = Session.getActiveSession();
        // Replays the current session state with no photo and no callback; because adPhoto is
        // null, onSessionStateChange only logs in this case.
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null,null,null);
        }
        
        
    }
    @Override
    public void onPause() {
    	if(adView != null){
    		adView.pauseAD();
    	}
		super.onPause();
	}
	@Override
	public void onStop() {
    	if(adView != null){
    		adView.stopAD();
    	}
    	// The ad taker's memory is released on both stop and destroy, after the ad view itself is
    	// stopped or destroyed.
    	rat.getADTaker().freeMemory();
		super.onStop();
	}
	public void onDestroy(){
    	if(adView != null){
    		adView.destroy();
    	}
    	rat.getADTaker().freeMemory();
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bnResult = false;
		switch (item.getItemId()) {
		// The action bar home button, enabled as Up in buildLayout, simply closes this screen.
		case android.R.id.home:
			finish();
			bnResult = true;
			break;
		default:
			bnResult = super.onOptionsItemSelected(item);
		}
		return bnResult;
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_recaption);
		if(actionBar != null){
			// Shows home, Up and a custom view so that the inflated title layout can sit centered
			// with WRAP_CONTENT and Gravity.CENTER.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
			View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);					
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			
			((TextView)vwCustom.findViewById(R.id.txtTitle)).setText(getResources().getString(R.string.strAskCaption));
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setCustomView(vwCustom, params);
			actionBar.show();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.transparent_icon);
		}
		llCamera = findViewById(R.id.llCamera);
		btnCamera = findViewById(R.id.btnCamera);
		adView = (ADView)findViewById(R.id.adView);
		adView.setADTaker(rat.getADTaker());
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager =(ViewPager)findViewById(R.id.pager);
		// A limit of 6 exceeds the five tabs, so once created, every page stays attached while the
		// user swipes.
		viewPager.setOffscreenPageLimit(6);
		if(fragmentManager == null)fragmentManager = getSupportFragmentManager();
		// Tab construction is posted to _Handler, so it runs after buildLayout and onCreate
		// return.
		buildPhotoFragment();
	}

	/**
	 * Starts both async requests, whose callbacks each mark their slot done and call
	 * checkCompleted, whether they succeed or fail.
	 */
	@Override
	protected void initData() {
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {

			@Override
			public void recivedData(Map<String, String> response) {
				// Only for the four listed sources is the ADSETTING JSON parsed for vpon_country,
				// which is upper-cased before it is passed to VponMeditaionAD.setLocation, so "tw"
				// becomes "TW". A parse failure is only logged, and the map is stored either way.
				String strADSource = response.get("ADSOURCE");
				if(strADSource != null 
						&& (strADSource.equals("VPON") || strADSource.equals("DOUBLECLICK") || strADSource.equals("ADMOBMED") || strADSource.equals("ADMOB"))){
					String strVponSetting = response.get("ADSETTING");
					try {
						JSONObject jobject = new JSONObject(strVponSetting);
						String strVponCountry = jobject.getString("vpon_country");
						if(ResourceTaker.ISDEBUG)Log.d(TAG, "strVponCountry: "+strVponCountry);
						if(strVponCountry != null && !strVponCountry.equals("")){
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						}
						else{
							VponMeditaionAD.setLocation("TW");//default country is taiwan.
						}
					} catch (Exception e) {
						if(ResourceTaker.ISDEBUG)Log.d(TAG, "fail to get vpon setting: "+strVponSetting);
					}
				}
				adBottomBannerMap = response;
				isCalled[0] = true;		
				isCalling[0] = false;
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception e) {
				adBottomBannerMap = null;
				isCalled[0] = true;		
				isCalling[0] = false;
				checkCompleted();
			}
		});
		
		isCalling[1] = rat.getExtraFeaturesTaker().getData(new BasicCallBack<ExtraFeaturesResponse>() {
			@Override
			public void recivedData(ExtraFeaturesResponse response) {
				extraFeaturesResponse = response;
				isCalled[1] = true;		
				isCalling[1] = false;
				checkCompleted();
			}
			
			@Override
			public void onFail(Exception e) {
				if(ResourceTaker.ISDEBUG)Log.d(TAG,"fail to get extra features",e);
				extraFeaturesResponse = null;
				isCalled[1] = true;		
				isCalling[1] = false;
				checkCompleted();
			}
		});
	}

	/**
	 * The first callback to finish finds the other isCalled flag still false and does nothing; the
	 * second posts initBottomBannerAd to _Handler.
	 */
	@Override
	protected void checkCompleted() {
		if(isCalled[0] && isCalled[1]){
			_Handler.post(new Runnable() {
				public void run() {
					initBottomBannerAd();
				}
			});		
		}
		
	}
	
	/**
	 * 設定底部廣告
	 */
	void initBottomBannerAd(){
		// A null map means the banner source request failed, so the ad view keeps whatever source
		// it already had.
		if(adBottomBannerMap != null){
			String strADSource = adBottomBannerMap.get("ADSOURCE");
			String strADParam = adBottomBannerMap.get("ADPARAM");
			adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
		}
	}
	
	
	/**
	 * Builds the adapter only when the pager has none. Tabs are added in the order NEW 0, HOT 1,
	 * CREATION 2, PUBLISH 3 and FAV 4, and other code relies on these positions. Afterward the HOT
	 * tab is always selected and logged.
	 */
	void buildPhotoFragment() {		
		_Handler.post(new Runnable() {			
			@Override
			public void run() {
				if(ResourceTaker.ISDEBUG)Log.d(TAG, "buildPhotoFragment");
				if(viewPager.getAdapter() == null){
					viewPager.setAdapter(null);
					tabs.invalidate();
					// The TabsAdapter constructor installs itself as the pager adapter and page
					// listener before any tab exists.
					TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);
					
					Bundle t2 = new Bundle();
					t2.putString("EXTRA_TYPE", "TYPE_NEW");
					t2.putString(EXTRA_CAT, strCurrentCatId);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_new)).setIcon(R.drawable.rating_good), 
							RecaptionImageListFragment.class, t2, getString(R.string.type_new));
					
					Bundle t1 = new Bundle();
					t1.putString("EXTRA_TYPE", "TYPE_HOT");
					t1.putString(EXTRA_CAT, strCurrentCatId);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_hot)).setIcon(R.drawable.rating_important), 
							RecaptionImageListFragment.class, t1, getString(R.string.type_hot));
										
					Bundle t5 = new Bundle();
					t5.putString("EXTRA_TYPE", "TYPE_CREATION");
					// The creation tab carries photo id -1 and no category id, unlike the other
					// four tabs.
					t5.putLong("EXTRA_PHOTOID", new Long(-1));
		        	tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.tab_creation)), RecaptionImageListFragment.class, t5, getResources().getString(R.string.tab_creation));
					
					Bundle t3 = new Bundle();
					t3.putString("EXTRA_TYPE", "TYPE_PUBLISH");
					t3.putString(EXTRA_CAT, strCurrentCatId);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_publish)).setIcon(R.drawable.rating_favorite), 
							RecaptionImageListFragment.class, t3, getString(R.string.type_publish));
					
					Bundle t4 = new Bundle();
					t4.putString("EXTRA_TYPE", "TYPE_FAV");
					t4.putString(EXTRA_CAT, strCurrentCatId);
					tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite), 
							RecaptionImageListFragment.class, t4, getString(R.string.type_fav));
					
					// setViewPager installs the strip's own page listener on the pager, so page
					// events reach tabAdapter through the delegate set here.
					tabs.setOnTabClickListener(tabAdapter);
					tabs.setOnPageChangeListener(tabAdapter);
					tabs.setViewPager(viewPager);
				}
				viewPager.setCurrentItem(1);
				intCurrentViewPagerItem = 1;
				strCurrentType = "TYPE_HOT";
				logFlurry("TYPE_HOT");
			}
		});
	}
    /**
     * Maps a tab type to a Flurry event name and always sends "Is Load More" as N; a null or
     * unknown type logs nothing.
     */
    private void logFlurry(String strTabType){
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("Is Load More", "N");
    	
    	String strEvent = null;
    	if("TYPE_HOT".equals(strTabType)){
    		strEvent = "Load Hot Recaption Image List";
    	}
    	else if("TYPE_NEW".equals(strTabType)){
    		strEvent = "Load New Recaption Image List";
    	}
    	else if("TYPE_PUBLISH".equals(strTabType)){
    		strEvent = "Load User Recaption Image List";
    	}
    	else if("TYPE_FAV".equals(strTabType)){
    		strEvent = "Load Bookmarked Recaption Image List";
    	}
    	else if("TYPE_CREATION".equals(strTabType)){
    		strEvent = "Load Created Recaption Image List";
    	}

    	if(strEvent != null){
    		if(ResourceTaker.ISDEBUG)Log.d(TAG, "Flurry log: "+strEvent+"/"+params);
    		FlurryAgent.logEvent(strEvent,params);
    	}
    }
	/**
	 * Builds pages from mTabs, one TabInfo per tab, and mirrors each live fragment into the
	 * activity's registeredFragments by position so that scroll and tab-click handlers can reach
	 * them.
	 */
	public class TabsAdapter 
	extends FragmentStatePagerAdapter 
	implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {
		
	    private final ViewPager mViewPager;
	    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	    /**
	     * A TabInfo also becomes the ActionBar.Tab tag, which onTabSelected matches by identity to
	     * find the page index.
	     */
	    final class TabInfo {
	        private final Class<?> clss;
	        private final Bundle args;
	        private final String title;
	        TabInfo(Class<?> _class, Bundle _args, String title) {
	            clss = _class;
	            args = _args;
	            this.title = title;
	        }
	    }
	    FragmentManager fm;
	    private final Context mContext;
	    public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager) {
	        super(fragmentManager);
	        fm = fragmentManager;
	        mContext = activity;
	        mViewPager = pager;
	        mViewPager.setAdapter(this);
	        mViewPager.setOnPageChangeListener(this);
	    }
	    /**
	     * Each addition calls notifyDataSetChanged so the already attached pager sees the new
	     * count. The ActionBar.Tab only carries the tag and listener, and strip titles come from
	     * getPageTitle.
	     */
	    public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String title) {
	        TabInfo info = new TabInfo(clss, args, title);
	        tab.setTag(info);
	        tab.setTabListener(this);
	        mTabs.add(info);
	        notifyDataSetChanged();
	    }
		@Override
		public void onPageScrollStateChanged(int position) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "onPageScrollStateChanged: "+position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "onPageScrolled: "+position);
			try {
				for(int i = 0; i < registeredFragments.size(); i++){
					Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
					if(f instanceof _InterfaceImageListFragment){
						if(position != registeredFragments.keyAt(i))((_InterfaceImageListFragment)f).dataSetUpdate();						
					}
				}
			} catch (Exception e) {}
			
		}
		
		@Override
		public void onPageSelected(int position) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "onPageSelected: "+position);
			intCurrentViewPagerItem = position;
			TabInfo info = (TabInfo) mTabs.get(position);
			Bundle args = info.args;
			strCurrentType = args.getString("EXTRA_TYPE");
			logFlurry(args.getString("EXTRA_TYPE"));							
			List<Fragment> flist = fm.getFragments();
			if(flist != null && flist.size() > 0){
				for(Fragment f : flist){
					if(f instanceof _InterfaceImageListFragment){
						((_InterfaceImageListFragment)f).dataSetUpdate();
					}
				}
			}			
			
			if(adView != null){
				adView.refresh();
			}
		}
		@Override
		public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
	        Object tag = tab.getTag();
	        for (int i=0; i<mTabs.size(); i++) {
	            if (mTabs.get(i) == tag) {
	                mViewPager.setCurrentItem(i);
	            }
	        }
		}
		@Override
		public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
	
	    @Override
	    public Fragment getItem(int position) {
	        TabInfo info = (TabInfo) mTabs.get(position);
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "getItem: "+info.args.getString("EXTRA_TYPE")+"/"+info.args.getString("EXTRA_CAT"));
	        return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	    }
	    
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "instantiateItem: "+position);
	        Fragment fragment = (Fragment) super.instantiateItem(container, position);
	        registeredFragments.put(position,fragment);
	        return fragment;
	    }
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "destroyItem: "+position);
	        registeredFragments.remove(position);
	        super.destroyItem(container, position, object);
	    }
	    
	    /**
	     * Returns null for a position whose fragment is not currently instantiated.
	     */
	    public Fragment getRegisteredFragment(int position) {
	        return registeredFragments.get(position);
	    }
	    
	    @Override
	    public int getCount() {
	        return mTabs.size();
	    }
	    
	    @Override
	    public CharSequence getPageTitle (int position) {
	    	TabInfo info = mTabs.get(position);
	        return info.title;
	    }
	    
	    /**
	     * Returns null instead of throwing when the position is out of range, because the lookup
	     * exception is swallowed.
	     */
	    public TabInfo getTabInfo(int position){
	    	TabInfo info = null;
	    	try {
	    		info = mTabs.get(position);
			} catch (Exception e) {
			}
		    return info;
	    }
		@Override
		public void onTabClick(int position) {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "onTabClick: "+position+"/ intCurrentViewPagerItem: "+intCurrentViewPagerItem);
			if(intCurrentViewPagerItem == position){
		        Fragment f = registeredFragments.get(intCurrentViewPagerItem);
				if(f instanceof _InterfaceImageListFragment){
					((_InterfaceImageListFragment)f).scrollToTop();
				}
			}
		}
	}
	//------------for social connect
	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc) {
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB get user info form facebook");
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
			if("fb".equals(type)){
				MyInfoTaker taker = new MyInfoTaker(rat, null);
				taker.getData(new BasicCallBack<MyInfoBean>() {
					@Override
					public void recivedData(MyInfoBean infoBean) {
						if(infoBean != null){
							if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB login to whatscap social connect");
							socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(), new BasicCallBack<LinkageStatusResponse>() {
								
								@Override
								public void recivedData(final LinkageStatusResponse response) {
									_Handler.post(new Runnable(){
										
										@Override
										public void run(){
											dismissLoading();
											bc.recivedData(response);
										}
									});
								}
								
								@Override
								public void onFail(final Exception e) {
									_Handler.post(new Runnable(){										
										@Override
										public void run(){
											dismissLoading();
											bc.onFail(e);
											String strMessage = getResources().getString(R.string.error_unknown);
											// The exception type picks the message: a timeout or
											// other socket error gives the timeout text, an
											// unknown host gives the no-network text, and anything
											// unmatched gives the unknown-error text.
											if(e instanceof SocketTimeoutException){
												strMessage = getResources().getString(R.string.error_network_timeout);
											}
											else if(e instanceof UnknownHostException){
												strMessage = getResources().getString(R.string.error_no_network);																				
											}
											else if(e instanceof SocketException){
												strMessage = getResources().getString(R.string.error_network_timeout);
											}
											else if(e instanceof HttpHostConnectException){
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
						} else {
							// A null profile goes through this anonymous callback's own onFail, so
							// the user sees the unknown-error dialog and bc receives the
							// exception.
							onFail(new Exception("no fb my info"));
						}
					}
					
					@Override
					public void onFail(final Exception e) {
						if(ResourceTaker.ISDEBUG)Log.d(TAG, "fail to get fb my info",e);
						
						_Handler.post(new Runnable(){
							
							@Override
							public void run(){
								dismissLoading();
								bc.onFail(e);
								String strMessage = getResources().getString(R.string.error_unknown);
								if(e instanceof SocketTimeoutException){
									strMessage = getResources().getString(R.string.error_network_timeout);
								}
								else if(e instanceof UnknownHostException){
									strMessage = getResources().getString(R.string.error_no_network);																				
								}
								else if(e instanceof SocketException){
									strMessage = getResources().getString(R.string.error_network_timeout);
								}
								else if(e instanceof HttpHostConnectException){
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
	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
		Session session = Session.getActiveSession();
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB requestNewPermissions: photoBean is "+ (photoBean == null?"null":"not null") +" going to call? "+(session != null && session.isOpened() && !session.isClosed()));
		if(session != null && session.isOpened() && !session.isClosed()){
			try {
				Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean,bc);
				Session.NewPermissionsRequest newPermissionsRequest = 
						new Session.NewPermissionsRequest(this._self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
				.setDefaultAudience(SessionDefaultAudience.EVERYONE)
				.setCallback(newPermissionCallBack)
				.setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch (UnsupportedOperationException e) {
				if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB requestNewPermissions fail: "+e.toString(),e);
			}
		}
	}

	@Override
	public boolean checkPermissionGrant(List<String> permissions) {
		boolean allowPermission = true;
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB PermissionGrant: "+permissions);
		//檢查需要授權的權限ＩＤ 在不在裡面
		for(String p:ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
			if(!permissions.contains(p)){
				allowPermission = false;
				break;
			}
		}	
		return allowPermission;
	}
	
	@Override
	public boolean canPublish(){
		boolean bnCanPublish = false;
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()){
			List<String> permissions = session.getPermissions();
			bnCanPublish = checkPermissionGrant(permissions);
		}
		return bnCanPublish;
	}
	
	@Override
	public void logout(){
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
	public void publishSCADPhoto(String type, final AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
		if("fb".equals(type)){
			if(Session.getActiveSession() != null 
					&& Session.getActiveSession().isOpened() 
					&& !Session.getActiveSession().isClosed()){
						if(canPublish()){ //---------FB已授權 並檢查是否登入wcapp
							if(socialUtil.isLogin()){
								if(photoBean != null){
									publishSCADPhoto(photoBean);	
								}
							}
							else{
								// With no caller callback, a default one shares the photo on an
								// "OK" status and logs out on any other status or on failure; a
								// caller-supplied bc receives the login result instead, and
								// nothing is shared here.
								if(bc == null){
									socialConnect(type, new BasicCallBack<LinkageStatusResponse>(){
										@Override
										public void recivedData(LinkageStatusResponse response) {
											String strReturnStatus = response.getReturnStatus();
											if("OK".equals(strReturnStatus)){
												if(photoBean != null){
													publishSCADPhoto(photoBean);	
												}
											}
											else{
												logout();
											}
										}
										
										@Override
										public void onFail(Exception e) {
											logout();
										}
									});
								}
								else{
									socialConnect(type, bc);
								}
							}
						}
						else{				
							requestNewPermissions(photoBean,bc);	
						}
			}
			else{
				Session session = Session.getActiveSession();
				SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
				
				if(session != null && session.isOpened() && !session.isClosed()){
						if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB openForRead");
						Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
						request.setCallback(statusCallback);
						session.openForRead(request);
				}
				else{
					// Opening with UI allowed sends the login result to a SessionStatusCallback
					// that carries this photo and bc.
					if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB openActiveSession with callback");
					Session.openActiveSession(this._self, true, statusCallback);
				}
			}
		}
	}
	/**
	 * Carries the photo and callback so that a session state change can resume publishing; the
	 * no-argument form leaves both null, which makes onSessionStateChange ignore it.
	 */
	private class SessionStatusCallback implements Session.StatusCallback{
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
			onSessionStateChange(session, state, exception,photoBean,bc);
		}		
	}
	/**
	 * Acts only on its first invocation. If permissions were granted and none had been recorded
	 * before, it records the grant and runs socialConnect, supplying the same share-or-logout
	 * default callback when bc is null. On a denial nothing runs and requestingFBPermission stays
	 * true until logout.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback{
		private boolean called = false;
		private AdPhotoBean photoBean;
		private BasicCallBack<LinkageStatusResponse> bc;
		private NewPermissionsCallBack(){}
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
					if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB NewPermissionsCallBack allowPermission: "+allowPermission);
					if(exception == null 
						&& session != null
						&& session.isOpened()
						&& allowPermission){
							if(!requestedFBPermission ){
								requestedFBPermission = allowPermission;
								if(bc == null){
									bc = new BasicCallBack<LinkageStatusResponse>(){
										@Override
										public void recivedData(LinkageStatusResponse response) {
											String strReturnStatus = response.getReturnStatus();
											if("OK".equals(strReturnStatus)){
												if(photoBean != null){
													publishSCADPhoto(photoBean);	
												}
											}
											else{
												logout();
											}
										}
										
										@Override
										public void onFail(Exception e) {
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
	@Override
	public void onSessionStateChange(final Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc) {
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB onSessionStateChange state.isOpened() : "+state.isOpened());
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB onSessionStateChange session.isOpened() : "+session.isOpened());
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB onSessionStateChange session.isClosed() : "+session.isClosed());
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB onSessionStateChange adPhoto : "+(adPhoto == null?"null":"not null"));
		

		
		if(session != null && session.isOpened() && adPhoto != null){
				if(canPublish()){
					publishSCADPhoto("fb",adPhoto,bc);					
				}
				else{
					if(!requestingFBPermission && !requestedFBPermission){
						requestingFBPermission = true;
						if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB onSessionStateChange --> requestingFBPermission");
						requestNewPermissions(adPhoto, bc);
						
					}
				}
		}
	}
	
	/**
	 * 發佈WCAP圖片
	 * @param photoBean
	 */
	private void publishSCADPhoto(AdPhotoBean photoBean){
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "FB strConnectionId: "+strConnectionId);
		if(!TextUtils.isEmpty(strConnectionId)){
			socialUtil.shareSocialConnectADPhoto(photoBean,strConnectionId,null, new BasicCallBack<ShareResponse>() {
				@Override
				public void recivedData(final ShareResponse response) {
					_Handler.post(new Runnable() {		
						@Override
						public void run() {
							if(response != null && "OK".equals(response.getReturnStatus())){
								Toast.makeText(_self, R.string.fb_shareimage_success, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				
				@Override
				public void onFail(Exception e) {
					_Handler.post(new Runnable() {						
						@Override
						public void run() {
						}
					});
				}
			});
		}
		else{
			//-------------
			socialConnect("fb", new BasicCallBack<LinkageStatusResponse>(){
				@Override
				public void recivedData(LinkageStatusResponse response) {
					String strReturnStatus = response.getReturnStatus();
					if("OK".equals(strReturnStatus)){
						if(photoBean != null){
							publishSCADPhoto(photoBean);	
						}
					}
					else{
						logout();
					}
				}
				
				@Override
				public void onFail(Exception e) {
					logout();
				}
			});
		}		
	}
	@Override
	public void goToTargetSection(String strType, String strId, String name) {
		if(ResourceTaker.ISDEBUG)Log.d(TAG, "goToTargetSection: "+strType+"/"+strId+"/ "+name );
		if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION,data);
			finish();			
		}
		else if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)){
			Intent data = new Intent();
			data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
			data.putExtra("EXTRA_ID", strId);
			data.putExtra("EXTRA_NAME", name);
			data.putExtra("EXTRA_FROM", "ADPHOTO");
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION,data);
			finish();		
		}
		else if(strType != null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)){
			// The Bundle form ends up with the same extra keys as the putExtra calls in the two
			// branches above.
			Intent data = new Intent();
			Bundle extra = new Bundle();
			extra.putString("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_EXTRAFEATURE);
			extra.putString("EXTRA_ID", strId);
			extra.putString("EXTRA_NAME", name);
			extra.putString("EXTRA_FROM", "ADPHOTO");
			data.putExtras(extra);
			setResult(Consts.RESULTCODE_GOTOTARGETSECTION,data);
			finish();		
		}
	}
	
	@Override
	public void onLoading(String strType) {}
	@Override
	public void onComplete(String strType) {}
	
    /**
     * Field initializers run during construction, so this exists before onCreate passes it to
     * Session.restoreSession.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    
	/**
	 * Registered in onCreate. Once extra features have loaded, it shows the camera prompt for the
	 * first feature whose id is below 5; ids 7, 3, 2 would pick 3. Tapping it returns to the
	 * caller through goToTargetSection. After 4000 ms the prompt fades over 2000 ms, losing its
	 * click listener when the fade starts and hiding and clearing the showing flag when it ends.
	 */
	HandleAppResumeCallBack appResumeCallBack = new HandleAppResumeCallBack() {
		@Override
		public void onResume() {
			if(ResourceTaker.ISDEBUG)Log.d(TAG, "HandleAppResumeCallBack onResume");
			if(extraFeaturesResponse != null && extraFeaturesResponse.extraFeatures != null && extraFeaturesResponse.extraFeatures.size() > 0){
				if(!bnCameraButtonIsShowing){
					
					ExtraFeatureSelfieBean targetSelfie = null; 
					for(ExtraFeatureSelfieBean b:extraFeaturesResponse.extraFeatures){
						if(b.id < 5){
							targetSelfie = b;
							break;
						}
					}
					
					if(targetSelfie != null && llCamera != null && btnCamera != null){
						bnCameraButtonIsShowing = true;
						final String selfieId = Long.toString(targetSelfie.id);
						llCamera.setVisibility(View.VISIBLE);
						btnCamera.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								goToTargetSection(URLScheme2TargetUtil.TYPE_EXTRAFEATURE, selfieId, "");
								llCamera.setVisibility(View.GONE);
							}
						});
						_Handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								AlphaAnimation ani = new AlphaAnimation(1, 0);
								ani.setDuration(2000);
								ani.setAnimationListener(new Animation.AnimationListener() {									
									@Override
									public void onAnimationStart(Animation animation) {btnCamera.setOnClickListener(null);}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) {
										llCamera.setVisibility(View.GONE);
										bnCameraButtonIsShowing = false;
									}
								});
								llCamera.startAnimation(ani);
							}
						}, 4000);
					}
				}
			}
		}
	};
}
