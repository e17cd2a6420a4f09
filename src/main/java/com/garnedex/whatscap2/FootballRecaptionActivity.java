/*
 * Shows one category's images in three swipeable tabs (New, Hot, Fav), takes the category id from
 * the launching intent, and sets up a bottom ad banner once two background loads have both
 * reported back. It also carries an ad photo through Facebook sharing in stages: open a session,
 * get publish permissions, log in through socialConnect, then share. Each stage hands the waiting
 * photo and callback on to the next through publishSCADPhoto, onSessionStateChange and the two
 * Session callback classes. The fields requestingFBPermission and requestedFBPermission keep
 * permission requests from repeating until logout resets them. On app resume, a camera shortcut
 * for an extra feature shows for four seconds and then fades out.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.AD.VponMeditaionAD;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp.FB.Bean.MyInfoBean;
import com.evnevo.AndroidApp.FB.Taker.MyInfoTaker;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FootballRecaptionActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin, _InterfaceAdToSection{
    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getName();

    /**
     * Fallback category id, used when the intent has no extras or CommonUtil.checkStringNull
     * replaces the EXTRA_CAT value.
     */
    public static final String FOOTBALLRECAPTION_CATID = "1";

    /** flags tracking the pending data loads.  */
    boolean[] isCalling = {false, false, false};
    /**
     * Index 0 tracks the bottom-banner source load and index 1 the extra-features load.
     * checkCompleted reads only isCalled[0] and isCalled[1]. Both success and failure set
     * isCalled, so a failed load still lets banner setup go ahead.
     */
    boolean[] isCalled = {false, false, false};

    /** current view page's argument */
    public static final String EXTRA_CAT = "EXTRA_CAT";
    /**
     * Set once in onCreate and copied into every tab's argument bundle, so all three lists show
     * the same category.
     */
    String strCurrentCatId;
    String strCurrentType = null;

    /** adphoto bean */
    AdPhotoListResponse adPhotoListResponse;

    /** ad */
    Map<String, String> adBottomBannerMap = new HashMap<String, String>();
    /**
     * Assigned in buildLayout; the lifecycle methods below forward start, resume, pause, stop and
     * destroy to it.
     */
    ADView adView;
    /**
     * llCamera is the container and btnCamera the button that appResumeCallBack shows for a short
     * time.
     */
    View llCamera, btnCamera;
    
    /**
     * requestingFBPermission stops onSessionStateChange from starting a second publish-permission
     * request. requestedFBPermission is set by NewPermissionsCallBack once the permissions are
     * granted. logout clears both, along with requestingSocialConnect.
     */
    boolean requestingFBPermission = false;
    boolean requestedFBPermission = false;
    boolean requestingSocialConnect = false;

    /**
     * Holds no photo or callback, so state changes it reports reach onSessionStateChange with a
     * null adPhoto, and that method then only logs.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    boolean bnFirstShowCameraButton = false;
    /**
     * While true, appResumeCallBack will not start a new show-and-fade cycle. It is cleared only
     * when the fade animation ends.
     */
    boolean bnCameraButtonIsShowing = false;

    //UI
    PagerSlidingTabStrip tabs;
    ViewPager viewPager;

    /**
     * Keyed by pager position (0 New, 1 Hot, 2 Fav).
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

    /**
     * Index of the page last selected. onTabClick compares against it to decide whether a tap
     * means scroll to top.
     */
    int intCurrentViewPagerItem;

    SocialUtil socialUtil;
    
    LayoutInflater inflater;
    
    SettingResponse settingResponse;
    ExtraFeaturesResponse extraFeaturesResponse;

    /**
     * Passes results to the active Facebook session so login and the publish-permission request
     * (sent with SocialUtil.REAUTH_ACTIVITY_CODE) can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(Session.getActiveSession()!=null)
        	Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
    }

    /**
     * The order of steps matters: the Facebook session must be active before any share request,
     * the inflater must exist before buildLayout inflates the action bar view, and initData starts
     * the loads whose callbacks touch adView, which buildLayout creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addAppResumeCallBack(appResumeCallBack);
        
        socialUtil = SocialUtil.getInstance(_self, rat);

        // Only when no session is active: restore from saved state if there is any, otherwise
        // create a new one. The session is then made active so every later
        // Session.getActiveSession call in this class finds it.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(_self, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(_self);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            }
        }

    	/* check intent. */
        if (getIntent().getExtras() != null){
            Bundle extras = getIntent().getExtras();
            
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "extras' catid ? " + extras.getString(EXTRA_CAT));
            // If there are extras, the category comes from EXTRA_CAT, with checkStringNull
            // deciding when the FOOTBALLRECAPTION_CATID fallback is used instead.
            strCurrentCatId = CommonUtil.checkStringNull(extras.getString(EXTRA_CAT), FOOTBALLRECAPTION_CATID);
        } else {
            strCurrentCatId = FOOTBALLRECAPTION_CATID;
        }
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "strCurrentCatId " + strCurrentCatId);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        buildLayout();
        initData();
    }

    @Override
    public void onStart(){
        super.onStart();
        if(adView!=null) adView.startAD();
    }

    @Override
    public void onResume(){
        super.onResume();
        if (_AbstractResourceTaker.ISDEBUG) Log.d(TAG, "onResume");
        if(adView!=null) adView.resumeAD();

        Session session = Session.getActiveSession();
        if (session != null &&
                (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null, null, null);
        }
    }

    @Override
    public void onPause(){
        if(adView!=null) adView.pauseAD();
        super.onPause();
    }


    /**
     * Stops the ad and frees the ad taker's memory whenever the activity leaves the screen.
     * onDestroy does the same again.
     */
    @Override
    public void onStop(){
        if(adView!=null) adView.stopAD();
        rat.getADTaker().freeMemory();
        super.onStop();
    }

    public void onDestroy(){
        if(adView!=null) adView.destroy();
        rat.getADTaker().freeMemory();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            res = true;
            break;
        default:
            res = super.onOptionsItemSelected(item);
            break;
        }
        return(res);
    }

    /**
     * Sets up the action bar with a centred custom view and an up button, binds the ad view to the
     * ad taker, then builds the pager tabs.
     */
    @Override
    protected void buildLayout() {
        setContentView(R.layout.activity_footballrecaption);

        /*************************
         * ActionBar
         ************************/
        if (actionBar!=null){

            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

            View vwCustom = inflater.inflate(R.layout.actionbar_football_recaption,null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(vwCustom, params);

            actionBar.show();

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setIcon(R.drawable.transparent_icon);
        }

        llCamera = findViewById(R.id.llCamera);
        btnCamera = findViewById(R.id.btnCamera);
        // ad View
        adView = (ADView) findViewById(R.id.adView);
        adView.setADTaker(rat.getADTaker());
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.actionbar_text_yellow));

        viewPager = (ViewPager) findViewById(R.id.pager);

        // A limit of 5 is more than the three tabs, so all three fragments stay alive. Once
        // created they all stay in registeredFragments, where onPageScrolled and onTabClick can
        // reach them.
        viewPager.setOffscreenPageLimit(5);

        // The field may already be set by the base class; it is filled here only when empty.
        if(fragmentManager==null)
            fragmentManager = getSupportFragmentManager();

       // buildPhotoFragment only posts its work to _Handler, so the tabs are built after this
       // method returns.
       buildPhotoFragment();
    }

    /**
     * Starts both loads at once. Each callback, on success or failure, marks its slot done, clears
     * its calling flag and calls checkCompleted, so whichever load finishes second triggers banner
     * setup.
     */
    @Override
    protected void initData() {
        isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>(){
        	@Override
            public void recivedData(Map<String, String> map) {
                String source = map.get("ADSOURCE");
                // The location is set only for these four sources. It comes from the vpon_country
                // field of the ADSETTING JSON, upper-cased, and falls back to "TW" when the field
                // is empty. For example, "jp" becomes "JP". If parsing fails or the key is
                // missing, the exception is caught and the location is left as it was.
                if (source!=null && (source.equals("VPON") || source.equals("DOUBLECLICK") || source.equals("ADMOBMED") || source.equals("ADMOB"))){
                    String setting = map.get("ADSETTING");
                    try {
                        JSONObject json = new JSONObject(setting);
                        String strVponCountry = json.getString("vpon_country");
                        if (rat.ISDEBUG) Log.d(TAG, "strVponCountry: " + strVponCountry);
                        if (strVponCountry!=null && !strVponCountry.equals("")){
                            VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
                        } else {
                            VponMeditaionAD.setLocation("TW");
                        }
                    } catch (Exception e) {
                        if (rat.ISDEBUG) Log.d(TAG, "fail to get vpon setting: " + setting);
                    }
                }
            	
                // The map is stored even when the source is not one of the four checked above.
                adBottomBannerMap = map;

                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }

            @Override
            public void onFail(Exception ex) {
                // A null map makes initBottomBannerAd skip switching the ad source.
                adBottomBannerMap = null;

                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }

        });
        
        isCalling[1] = rat.getExtraFeaturesTaker().getData(new BasicCallBack<ExtraFeaturesResponse>(){
            @Override
            public void recivedData(ExtraFeaturesResponse response){
                extraFeaturesResponse = response;

                isCalled[1] = true;
                isCalling[1] = false;
                checkCompleted();
            }

            @Override
            public void onFail(Exception ex){
                if (rat.ISDEBUG) Log.d(TAG, "fail to get extra features", ex);
                extraFeaturesResponse = null;

                isCalled[1] = true;
                isCalling[1] = false;
                checkCompleted();
           }
        });
    }


    /**
     * Builds the tabs only if the pager has no adapter yet, in page order New (0), Hot (1), Fav
     * (2). Each tab's bundle carries its EXTRA_TYPE and the category id. The TabsAdapter
     * constructor attaches itself to the pager, and each addTab call raises the page count.
     */
    void buildPhotoFragment(){
        _Handler.post(new Runnable(){
            @Override
            public void run(){
                if (ResourceTaker.ISDEBUG) Log.d(TAG, "buildPhotoFragment");

                // VIEWPAGER has not been built.
                if(viewPager.getAdapter()==null){
                    viewPager.setAdapter(null);
                    tabs.invalidate();

                    TabsAdapter tabAdapter = new TabsAdapter(_self,viewPager,fragmentManager);
                    Bundle argsHot = new Bundle();

                    /* New list. */
                    Bundle argsNew = new Bundle();
                    argsNew.putString("EXTRA_TYPE", "TYPE_NEW");
                    argsNew.putString(EXTRA_CAT, strCurrentCatId);
                    tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_new)).setIcon(R.drawable.rating_good), FootballRecaptionImageListFragment.class, argsNew, getString(R.string.type_new));

                    /* Hot list. */
                    argsHot.putString("EXTRA_TYPE", "TYPE_HOT");
                    argsHot.putString(EXTRA_CAT, strCurrentCatId);
                    tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_hot)).setIcon(R.drawable.rating_important), FootballRecaptionImageListFragment.class, argsHot, getString(R.string.type_hot));

                    /* Bookmarked List. */
                    Bundle argsFav = new Bundle();
                    argsFav.putString("EXTRA_TYPE", "TYPE_FAV");
                    argsFav.putString(EXTRA_CAT, strCurrentCatId);
                    tabAdapter.addTab(actionBar.newTab().setText(getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite), FootballRecaptionImageListFragment.class, argsFav, getString(R.string.type_fav));

                    tabs.setOnTabClickListener(tabAdapter);
                    tabs.setOnPageChangeListener(tabAdapter);
                    // The strip gets the adapter as its tab-click and page-change listener before
                    // setViewPager binds it to the pager.
                    tabs.setViewPager(viewPager);
                }

                /* Select Hot list at first. */
                viewPager.setCurrentItem(1);
                intCurrentViewPagerItem = 1;
                logFlurry("TYPE_HOT");
            }
        });
    }


    /**
     * Needs both loads finished, in either order. For example, if the banner load finishes first,
     * this call sees isCalled[1] false and does nothing, and the features callback triggers setup
     * later. The work is posted to _Handler, so the ad view is changed on the handler's thread
     * whatever thread the callback ran on.
     */
    @Override
    protected void checkCompleted(){
        if (isCalled[0] && isCalled[1] ) {
            _Handler.post(new Runnable(){
                @Override
                public void run(){
                    initBottomBannerAd();
                }
            });
        }
    }

    /* Initialize Bottom Ad Banner settings. */
    void initBottomBannerAd(){
        // Passes ADSOURCE and ADPARAM from the stored map to the ad view. A failed banner load has
        // set the map to null, which leaves the ad view unchanged.
        if(adBottomBannerMap!=null){
            String source = adBottomBannerMap.get("ADSOURCE");
            String param = adBottomBannerMap.get("ADPARAM");

            adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
        }
    }

    /**
     * Maps a tab type to a Flurry event name. Any other type, including null, logs nothing. "Is
     * Load More" is always "N" from here.
     */
    private void logFlurry(String strTabType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Is Load More", "N");
        String strEvent = null;

        if ("TYPE_HOT".equals(strTabType)) {
            strEvent = "Load Hot Recaption Image List";
        }
        else if ("TYPE_NEW".equals(strTabType)) {
            strEvent = "Load New Recaption Image List";
        }
        else if ("TYPE_PUBLISH".equals(strTabType)) {
            strEvent = "Load User Recaption Image List";
        }
        else if ("TYPE_FAV".equals(strTabType)) {
            strEvent = "Load Bookmarked Recaption Image List";
        }
        else if ("TYPE_CREATION".equals(strTabType)) {
            strEvent = "Load Created Recaption Image List";
        }

        // Logs an event with parameters.
        if (strEvent != null) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "Flurry log: " + strEvent + "/" + params);
            FlurryAgent.logEvent(strEvent, params);
        }
    }
    
    /*** _InterfaceSocialConnectLogin ***/
    @Override
    public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc){
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB get user info form facebook");
        Resources res = getResources();
        showLoading(res.getString(R.string.loading_win_title),
                res.getString(R.string.loading_msg_downloadserver),
                null);
        
        if("fb".equals(type)){
        	MyInfoTaker taker = new MyInfoTaker(rat, null);
        	taker.getData(new BasicCallBack<MyInfoBean>(){
				@Override
				public void recivedData(final MyInfoBean infoBean) {
					if(infoBean!=null){
                        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB login to whatscap social connect");
                    	socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, 
                    			null, infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(), new BasicCallBack<LinkageStatusResponse>(){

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
		                                        // Chooses the error text by exception class, with
		                                        // the unknown-error text as default. bc.onFail has
		                                        // already run before the dialog appears.
		                                        String strMessage = getResources().getString(R.string.error_unknown);
		                                        if(ex instanceof java.net.SocketTimeoutException){
		                                            strMessage = getResources().getString(R.string.error_network_timeout);
		                                        } else if(ex instanceof java.net.UnknownHostException){
		                                            strMessage = getResources().getString(R.string.error_no_network);
		                                        } else if(ex instanceof java.net.SocketException){
		                                            strMessage = getResources().getString(R.string.error_network_timeout);
		                                        } else if(ex instanceof org.apache.http.conn.HttpHostConnectException){
		                                            strMessage = getResources().getString(R.string.error_server_maintain);
		                                        }
		                                        showError("", strMessage, new DialogInterface.OnCancelListener(){
		                                            @Override
		                                            public void onCancel(DialogInterface dialog){
		                                            }
		                                        });
											}
                                        });
									}
                    		
                    	});
					} else {
                        // With no profile, bc fails with a plain exception and no error dialog is
                        // shown.
                        _Handler.post(new Runnable(){
							@Override
							public void run() {
                                dismissLoading();
                                bc.onFail(new Exception("no fb profile data"));
							}
                        });
					}
				}

				@Override
				public void onFail(final Exception ex) {
					if (ResourceTaker.ISDEBUG) Log.d(TAG, "fail to get fb my info", ex);
                    _Handler.post(new Runnable(){
						@Override
						public void run() {
                            dismissLoading();
                            bc.onFail(ex);
                            String strMessage = getResources().getString(R.string.error_unknown);
                            if(ex instanceof java.net.SocketTimeoutException){
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            } else if(ex instanceof java.net.UnknownHostException){
                                strMessage = getResources().getString(R.string.error_no_network);
                            } else if(ex instanceof java.net.SocketException){
                                strMessage = getResources().getString(R.string.error_network_timeout);
                            } else if(ex instanceof org.apache.http.conn.HttpHostConnectException){
                                strMessage = getResources().getString(R.string.error_server_maintain);
                            }
                            showError("", strMessage, new DialogInterface.OnCancelListener(){
                                @Override
                                public void onCancel(DialogInterface dialog){
                                }
                            });
						}
                    });
				}
        		
        	});
        }
    }
    
    @Override
    public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc){
        Session session = Session.getActiveSession();

        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB requestNewPermissions: photoBean is " + (photoBean==null?"null":"not null") + " going to call? " + (session!=null && session.isOpened() && !session.isClosed()));
        if(session!=null && session.isOpened() && !session.isClosed()){
            try{
                Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
                Session.NewPermissionsRequest newPermissionsRequest =
                        new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
                            .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                            .setCallback(newPermissionCallBack)
                            .setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch(UnsupportedOperationException e){
                if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB requestNewPermissions fail: " + e.toString(), e);
            }
        }
    }
    
    @Override
    public void publishSCADPhoto(final String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc){        
        if("fb".equals(type)){
            // check whether facebook session is opened or not
            if(Session.getActiveSession()!=null && Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed()){
                // check whether facebook session has the publish permissions granted or not
                if(canPublish()){
                    // check whatscap session is opened or not
                    if(socialUtil.isLogin()){
                        publishSCADPhoto(photoBean);
                    } else { // do social connect login to whatscap
                        // check whether it is calling to social connect login again or not
                        if(bc==null){
                            socialConnect(type, new BasicCallBack<LinkageStatusResponse>(){
                                @Override
                                public void recivedData(LinkageStatusResponse response){
                                    // social connect login successfully.
                                    if("OK".equals(response.getReturnStatus())){
                                        // when the photoBean is published and waiting fb permission granted, call publish
                                        if(photoBean!=null){
                                            // after social login, publish the waiting ad photo with fb
                                            publishSCADPhoto(photoBean);
                                        }
                                    } else {
                                        logout();
                                    }
                                }

                                @Override
                                public void onFail(Exception ex){
                                    logout();
                                }
                            });
                        } else { // if it is re-call socialConnect, need to call bc directly
                            socialConnect(type, bc);
                        }
                    }
                } else { // call FB permissions
                    requestNewPermissions(photoBean, bc);
                }
            // if session is not opened yet, need to open a session and open for read
            } else {
                // The new SessionStatusCallback carries the photo and bc, so once the session
                // opens, onSessionStateChange calls publishSCADPhoto again. openActiveSession is
                // called with true, which allows the Facebook login screen to show.
                Session session = Session.getActiveSession();
                SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
                if(session!=null && session.isOpened() && !session.isClosed()){
                    if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB openForRead");
                    Session.OpenRequest request = new Session.OpenRequest(this)
                    .setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
                    .setDefaultAudience(SessionDefaultAudience.EVERYONE);
                    request.setCallback(statusCallback);
                    session.openForRead(request);
                } else {
                    if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB openActiveSession with callback");
                    Session.openActiveSession(_self, true, statusCallback);
                }
            }
        }
    }
    
    /**
     * Handles the answer to a publish-permission request. If all required permissions are present,
     * it always runs socialConnect, whatever the login state, and builds the same share-or-logout
     * callback as publishSCADPhoto when none was given.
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
        public void call(Session session, SessionState state,
                Exception exception){
            // The session may call this more than once; the called flag makes only the first call
            // act.
            if (!called) {
                called = true;
                if (session != null) {
                    List<String> permissions = session.getPermissions();
                    boolean allowPermission = checkPermissionGrant(permissions);
                    
                    if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB NewPermissionsCallBack allowPermission: " + allowPermission);

                    if(exception==null && session!=null && session.isOpened() && allowPermission && !requestedFBPermission)
                    {
                        // Stays true until logout, which keeps onSessionStateChange from asking
                        // for permissions again.
                        requestedFBPermission = allowPermission;
                        if(bc==null){
                            bc = new BasicCallBack<LinkageStatusResponse>(){
                                @Override
                                public void recivedData(LinkageStatusResponse response){
                                    if("OK".equals(response.getReturnStatus())){
                                        // when the photoBean is published and waiting fb permission granted, call publish
                                        if(photoBean!=null){
                                            // after social login, publish the waiting ad photo with fb
                                            publishSCADPhoto(photoBean);
                                        }
                                    } else {
                                        logout();
                                    }
                                }

                                @Override
                                public void onFail(Exception ex){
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
    public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto, BasicCallBack<LinkageStatusResponse> bc){
        final Session thisSession = session;
        
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange state.isOpened() : " + state.isOpened());
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange session.isOpened() : " + session.isOpened());
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange session.isClosed() : " + session.isClosed());

        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange adPhoto : " + (adPhoto==null?"null":"not null"));
        if(thisSession!=null && thisSession.isOpened() && adPhoto!=null){
            if(canPublish()){
            	publishSCADPhoto("fb", adPhoto, bc);
            } else if(!requestingFBPermission && !requestedFBPermission) {
                requestingFBPermission = true;
                if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB onSessionStateChange --> requestingFBPermission");
                requestNewPermissions(adPhoto, bc);
            }
        }
    }
    
    @Override
    public boolean canPublish(){
        boolean allowPermission = false;
        Session session = Session.getActiveSession();
        if(session != null && session.isOpened()){
            List<String> permissions = session.getPermissions();
            allowPermission = checkPermissionGrant(permissions);
        }
        return allowPermission;
    }
    
    @Override
    public boolean checkPermissionGrant(List<String> permissions){
        boolean allowPermission = true;

        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB PermissionGrant: " + permissions);
        
        for(String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST){
            if(!permissions.contains(p)){
                allowPermission = false;
                break;
            }
        }
        return allowPermission;
    }
    
    @Override
    public void logout(){
        Session session = Session.getActiveSession();
        if(session!=null && !session.isClosed()){
            session.closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        requestingFBPermission = false;
        requestedFBPermission = false;
        requestingSocialConnect = false;
        socialUtil.logout();
    }

    /**
     * Passes session changes to onSessionStateChange together with the photo and callback it was
     * built with. The no-argument form passes nulls.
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
            onSessionStateChange(session, state, exception, photoBean, bc);
        }
    }
    
    /**
     * Uses rat.getSocialUtil() rather than the field. It shares only when a connection id exists;
     * with an empty or null id nothing happens and no message is shown. The success toast appears
     * only when the return status is "OK".
     */
    private void publishSCADPhoto(AdPhotoBean photoBean){
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "FB strConnectionId: " + strConnectionId);
		if(!TextUtils.isEmpty(strConnectionId))
			socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>(){
				@Override
				public void recivedData(final ShareResponse response) {
                    _Handler.post(new Runnable(){
						@Override
						public void run(){
							if(response!=null && "OK".equals(response.getReturnStatus()))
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
    }


    @Override
    public void goToTargetSection(String strType, String strId, String name) {
        if (ResourceTaker.ISDEBUG) Log.d(TAG, "goToTargetSection: " + strType + "/" + strId + "/" + name);
        if (strType!=null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)){
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra("EXTRA_FROM", "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        }
        else if (strType!=null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)){
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra("EXTRA_FROM", "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        }
        else if (strType!=null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)){
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_EXTRAFEATURE);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra("EXTRA_FROM", "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        }
    }

    /**
     * This is a helper class that implements the management of tabs and all
     * details of connecting a ViewPager with associated ActionBar.Tab.
     */
    public class TabsAdapter extends FragmentPagerAdapter
        implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener{
        private final Context mContext;
        private final ViewPager mViewPager;
        /**
         * Order in this list is page order; getItem, getPageTitle and onPageSelected all index
         * into it by position.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        FragmentManager fm;

        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            private final String title;

            TabInfo(Class<?> tabClass, Bundle tabArgs, String tabTitle) {
                clss = tabClass;
                args = tabArgs;
                title = tabTitle;
            }

        }

        /**
         * Binds itself to the pager right away, so the pager's page count follows mTabs as addTab
         * adds tabs.
         */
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
            // Storing the TabInfo as the tab's tag lets onTabSelected find the page by reference.
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);

            notifyDataSetChanged();
        }


        @Override
        public void onPageScrollStateChanged(int position) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrollStateChanged: " + position);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrolled: " + position);

            try {
                for (int i = 0; i < registeredFragments.size(); i++) {
                    Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
                    if (f instanceof _InterfaceImageListFragment && position!=registeredFragments.keyAt(i) )
                        ((_InterfaceImageListFragment)f).dataSetUpdate();
                }
            } catch (Exception e) {

            }
        }


        @Override
        public void onPageSelected(int position) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageSelected: " + position);
            intCurrentViewPagerItem = position;
            TabInfo info = mTabs.get(position);
            Bundle args = info.args;
            logFlurry(args.getString("EXTRA_TYPE"));

            List<Fragment> flist = fm.getFragments();
            if (flist!=null){
                for (Fragment f :flist){
                    if (f instanceof _InterfaceImageListFragment)
                        ((_InterfaceImageListFragment)f).dataSetUpdate();
                }
            }

            if (adView!=null) adView.refresh();
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ftn) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ftn) {
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++){
                if (mTabs.get(i) == tag){
                    mViewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ftn) {

        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "getItem: " + info.args.getString("EXTRA_TYPE") + "/" + info.args.getString(EXTRA_CAT));
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "instantiateItem: " + position);
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "destroyItem: " + position);
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            TabInfo info = mTabs.get(position);
            return info.title;
        }

        /**
         * Returns null instead of throwing when position is out of range.
         */
        public TabInfo getTabInfo(int position){
            TabInfo info = null;
            try {
                info =mTabs.get(position);
            } catch (Exception e) {

            }
            return info;
        }

        @Override
        public void onTabClick(int position) {
            if (ResourceTaker.ISDEBUG) Log.d(TAG, "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem);

            if (intCurrentViewPagerItem==position){
                Fragment f = registeredFragments.get(intCurrentViewPagerItem);
                if (f instanceof  _InterfaceImageListFragment)
                    ((_InterfaceImageListFragment)f).scrollToTop();
            }

        }
    }

    
    /**
     * On app resume, once extra features are loaded and no cycle is running, it picks the first
     * feature with id below 5; for example, ids 7, 3, 1 give 3. It shows the camera container with
     * a click that opens that feature. After 4000 ms the container fades over 2000 ms: the click
     * is removed as the fade starts, and the container is hidden and the flag cleared when it
     * ends.
     */
    HandleAppResumeCallBack appResumeCallBack = new HandleAppResumeCallBack(){
        @Override
        public void onResume(){
            if(ResourceTaker.ISDEBUG)
                Log.d(TAG, "HandleAppResumeCallBack onResume");
            // extra feature: briefly show the camera shortcut
            if(extraFeaturesResponse!=null && extraFeaturesResponse.extraFeatures!=null && extraFeaturesResponse.extraFeatures.size()>0 && !bnCameraButtonIsShowing){
                ExtraFeatureSelfieBean targetSelfie = null;
                for(ExtraFeatureSelfieBean feature : extraFeaturesResponse.extraFeatures){
                    if(feature.id<5){
                        targetSelfie = feature;
                        break;
                    }
                }
                if(targetSelfie!=null && llCamera!=null && btnCamera!=null){
                    bnCameraButtonIsShowing = true;
                    final String selfieId = Long.toString(targetSelfie.id);
                    llCamera.setVisibility(View.VISIBLE);
                    btnCamera.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // Hides the container right away, but bnCameraButtonIsShowing stays
                            // true until the delayed fade finishes.
                            goToTargetSection(URLScheme2TargetUtil.TYPE_EXTRAFEATURE, selfieId, "");
                            llCamera.setVisibility(View.GONE);
                        }
                    });
                    _Handler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            AlphaAnimation ani = new AlphaAnimation(1, 0);
                            ani.setDuration(2000);
                            ani.setAnimationListener(new Animation.AnimationListener(){
                                @Override
                                public void onAnimationStart(Animation animation){
                                    btnCamera.setOnClickListener(null);
                                }
                                @Override
                                public void onAnimationEnd(Animation animation){
                                    llCamera.setVisibility(View.GONE);
                                    bnCameraButtonIsShowing = false;
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation){}
                            });
                            llCamera.startAnimation(ani);
                        }
                    }, 4000);
                }
            }
        }
    };


}
