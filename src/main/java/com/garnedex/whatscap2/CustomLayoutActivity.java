/*
 * Shows one category's photos as three swipeable list pages (new, hot, favourites) under a tab
 * strip, coloured and bannered from the layout bean passed in the intent. onCreate reads the
 * extras, restores or creates a Facebook session, builds the views, then starts two background
 * fetches: the bottom banner ad source and the extra features list. Each fetch callback marks its
 * slot in isCalled and calls checkCompleted; once both slots are set, the ad view is configured
 * and the pager is filled by buildPhotoFragment. Sharing an ad photo to Facebook runs through
 * publishSCADPhoto, the session and permission callbacks, and socialConnect. The permission flags,
 * the shared fragment map and a static current-page index tie these paths together.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.Widget.CommentDialog;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.CategoryCustomLayoutBean;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.TagNatureListResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.CommonUtil;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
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

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one category's image lists, which also carries the Facebook sharing flow and the
 * return path to other sections. The three interfaces it implements are served by the social
 * connect, ad photo and comment dialog methods further down.
 */
public class CustomLayoutActivity extends _AbstractMenuActivity implements _InterfaceSocialConnectLogin,
        _InterfaceAdToSection, _InterfacePhotoCommentDialog {
    /**
     * Belongs to this activity instance and is shared by both adapters. It is keyed by page
     * position: instantiateItem adds an entry and destroyItem removes it.
     */
    SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
    private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    final private String TAG = getClass().getName();
    private ImageView imgActionBarBanner;
    View llCamera;
    View btnCamera;
    LayoutInflater inflater;
    /**
     * Completion flags per background request, indexed by slot: 0 is the bottom banner ad source
     * and 1 is the extra features list. isCalling keeps what getData returned when the request
     * started. isCalled becomes true in both the success and the failure callback, so
     * checkCompleted moves on even when a request fails.
     */
    private boolean[] isCalling = new boolean[] { false, false, false, false, false, false, false, false };
    private boolean[] isCalled = new boolean[] { false, false, false, false, false, false, false, false };
    ADView adView;
    /**
     * Replaced by the received ad map, or set to null when that request fails. Null makes
     * initBottomBannerAd fall back to the default source and parameter.
     */
    Map<String, String> adBottomBannerMap = new HashMap<String, String>();
    CategoryListResponse catList;
    /**
     * Set in onCreate from the intent and never null afterwards, because a missing extra becomes
     * an empty string. logFlurry reports "All" when the name is empty or the id is "all".
     */
    String strCurrentTargetId, strCurrentTargetName;
    ExtraFeaturesResponse extraFeaturesResponse;
    TagNatureListResponse tagNatureListResponse;

    AdPhotoListResponse adPhotoListResponse;
    String strStyle;
    String strTargetSectionId;
    String strTargetSectionType;
    /**
     * Intent extra keys read in onCreate. The tab bundles built in buildPhotoFragment reuse the
     * same literal names for their fragments.
     */
    public static final String EXTRA_CAT = "EXTRA_CAT";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_STYLE = "EXTRA_STYLE";
    public static final String EXTRA_CUSTOMLAYOUT = "EXTRA_CUSTOMLAYOUT";
    /**
     * Static, so the value outlives the activity instance. onTabClick
     * compares against it to detect a click on the tab already shown.
     */
    private static int intCurrentViewPagerItem = 0;

    private View vwActionBar;
    AQuery aqLoadImage;
    CategoryCustomLayoutBean customLayout;
    SocialUtil socialUtil;

    /**
     * Guards for the publish permission request. requestingFBPermission is set before the first
     * request in onSessionStateChange, and requestedFBPermission is set once
     * NewPermissionsCallBack sees the permissions granted. logout clears all three flags, and
     * after that a new request can be made.
     */
    boolean requestingFBPermission = false;
    boolean requestedFBPermission = false;
    boolean requestingSocialConnect = false;
    /**
     * Default session callback with no photo and no caller callback. Through it,
     * onSessionStateChange only logs, because its publish branch needs a photo.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    SettingResponse settingResponse;

    /**
     * Stores the active Facebook session in the saved state. onCreate passes that bundle to
     * Session.restoreSession when the activity is recreated.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }

    /**
     * Login and reauthorisation screens opened by openForRead, openActiveSession and
     * requestNewPublishPermissions report back through this method. The session callbacks depend
     * on the result being handed on to the active session.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "onActivityResult " + requestCode + " / " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (Session.getActiveSession() != null)
            Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appResumeCallBack is a field initialiser, so it already exists here. It is what shows
        // the camera shortcut once the extra features have been loaded.
        addAppResumeCallBack(appResumeCallBack);

        FlurryAgent.logEvent("Custom Layout");

        socialUtil = SocialUtil.getInstance(_self, rat);

        // Session lookup order: keep an existing active session, else restore one from the saved
        // state, else create a new unopened one. The result is always made the active session, so
        // later calls to Session.getActiveSession in this class find it.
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

        // Without extras every string becomes empty and customLayout stays null. With a null
        // layout, buildLayout applies no skin and buildPhotoFragment receives null, which matches
        // neither layout type, so the pager is left without an adapter.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            strCurrentTargetId = CommonUtil.checkStringNull(extras.getString(EXTRA_CAT), "");
            strStyle = CommonUtil.checkStringNull(extras.getString(EXTRA_STYLE), "");
            strCurrentTargetName = CommonUtil.checkStringNull(extras.getString(EXTRA_NAME), "");
            customLayout = (CategoryCustomLayoutBean) extras.getSerializable(EXTRA_CUSTOMLAYOUT);
        } else {
            strCurrentTargetId = "";
            strStyle = "";
            strCurrentTargetName = "";
            customLayout = null;
        }
        if (ResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "strCurrentTargetId: " + strCurrentTargetId);
        // The inflater has to be set before buildLayout, which uses it to inflate the custom
        // action bar view.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // buildLayout must run before initData, because the fetch callbacks end in
        // initBottomBannerAd and buildPhotoFragment, which use adView, viewPager and tabs.
        buildLayout();
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart, onResume, onPause, onStop and onDestroy each hand the matching lifecycle step
        // to the ad view when it exists.
        if (adView != null)
            adView.startAD();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_AbstractResourceTaker.ISDEBUG)
            Log.d(getClass().getName(), "onResume");

        if (adView != null)
            adView.resumeAD();

        // Re-runs the session handling for an opened or closed session. No photo is passed, so
        // this call only logs the session state.
        Session session = Session.getActiveSession();
        if (session != null) {
            if (session.isOpened() || session.isClosed()) {
                onSessionStateChange(session, session.getState(), null, null, null);
            }
        }
    }

    @Override
    public void onPause() {
        if (adView != null)
            adView.pauseAD();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (adView != null)
            adView.stopAD();
        // Ad memory is released on both stop and destroy. The ad view is restarted in onStart.
        rat.getADTaker().freeMemory();
        super.onStop();
    }

    public void onDestroy() {
        if (adView != null)
            adView.destroy();

        rat.getADTaker().freeMemory();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bnResult = false;
        switch (item.getItemId()) {
        // The up/home arrow closes this screen rather than navigating to a parent activity.
        case android.R.id.home:
            finish();
            bnResult = true;
            break;
        default:
            bnResult = super.onOptionsItemSelected(item);
            break;
        }
        return bnResult;
    }

    @Override
    protected void buildLayout() {
        super.setContentView(R.layout.activity_customlayout);

        if (actionBar != null) {
            // Shows the home-as-up arrow and a custom centred view that holds the category banner
            // image. The app icon is replaced by a transparent drawable, so only the banner stands
            // out.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_HOME_AS_UP);
            vwActionBar = inflater.inflate(R.layout.actionbar_customlayout, null);
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setDisplayShowCustomEnabled(true);
            imgActionBarBanner = (ImageView) vwActionBar.findViewById(R.id.imgActionBarBanner);

            actionBar.setCustomView(vwActionBar, params);
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setIcon(R.drawable.transparent_icon);

            // AQuery is rooted at the action bar view, so id(R.id.imgActionBarBanner) below
            // resolves the banner inside that view.
            aqLoadImage = new AQuery(vwActionBar);
        }

        llCamera = findViewById(R.id.llCamera);
        btnCamera = findViewById(R.id.btnCamera);

        // The ad view gets its ad taker here. Its source is chosen later, in initBottomBannerAd.
        adView = (ADView) findViewById(R.id.adView);
        adView.setADTaker(rat.getADTaker());

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // A limit of 6 pages on each side is above the three tabs created, so all three pages stay
        // instantiated. As a result registeredFragments normally holds every page after the first
        // swipe.
        viewPager.setOffscreenPageLimit(6);

        // Reuses a fragment manager already held by the base class and only falls back to the
        // support manager when none is set.
        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        // Apply the category's custom skin
        if (customLayout != null) {
            // actionbar logo
            if (customLayout.customBarImage != null) {
                // Loads the banner from its URL without the memory cache but with the file cache.
                aqLoadImage.id(R.id.imgActionBarBanner).image(customLayout.customBarImage, false, true, 0, -1);
            }

            // actionbar bg color
            try {
                // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits, so
                // parseColor always gets an opaque #RRGGBB. Example: 0x80FF8800 becomes 0xFF8800
                // and then "#FF8800"; -1 becomes "#FFFFFF".
                String customBarBGHex = String.format("#%06X", 0xFFFFFF & customLayout.customBarBGColor);
                if (actionBar != null) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(customBarBGHex)));
                }
            } catch (Exception e) {
            }

            // tab color
            String customTabsBarBGHex = String.format("#%06X", 0xFFFFFF & customLayout.customBGColor);
            // View.setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundColor with the same colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tabs.setBackground(new ColorDrawable(Color.parseColor(customTabsBarBGHex)));
            } else {
                tabs.setBackgroundColor(Color.parseColor(customTabsBarBGHex));
            }

            // tab text color
            String customBarWordHex = String.format("#%06X", 0xFFFFFF & customLayout.customBarWDColor);
            // Tab titles use the bar word colour from the same layout bean.
            tabs.setTextColor(Color.parseColor(customBarWordHex));

            // line color
            String customBarTagSelectHex = String.format("#%06X", 0xFFFFFF & customLayout.customBarTagSelectedColor);
            // The same selected-tag colour is used for both the moving indicator and the
            // full-width underline.
            tabs.setIndicatorColor(Color.parseColor(customBarTagSelectHex));
            tabs.setUnderlineColor(Color.parseColor(customBarTagSelectHex));

        }
    }

    @Override
    protected void initData() {
        // Fetches the bottom banner ad source. For the four listed sources, the JSON in ADSETTING
        // supplies vpon_country, which becomes the upper-cased location, and an empty value gives
        // "TW". Example: "jp" is set as "JP". A missing or unparsable ADSETTING, or a missing key,
        // throws and is caught, leaving the location unchanged.
        isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
            @Override
            public void recivedData(Map<String, String> adData) {
                String source = adData.get("ADSOURCE");
                if (source != null
                        && (source.equals("VPON") || source.equals("DOUBLECLICK") || source.equals("ADMOBMED") || source
                                .equals("ADMOB"))) {
                    String setting = adData.get("ADSETTING");
                    try {
                        JSONObject json = new JSONObject(setting);
                        String strVponCountry = json.getString("vpon_country");
                        if (ResourceTaker.ISDEBUG) {
                            Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
                        }

                        if (strVponCountry != null && !strVponCountry.equals("")) {
                            VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
                        } else {
                            VponMeditaionAD.setLocation("TW");
                        }
                    } catch (Exception exError) {
                        if (ResourceTaker.ISDEBUG)
                            Log.d(getClass().getName(), "fail to get vpon setting: " + setting);
                    }
                }

                // The map is stored before the slot is marked done, so checkCompleted never sees
                // slot 0 finished without its data.
                adBottomBannerMap = adData;

                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }

            @Override
            public void onFail(Exception e) {
                // Null here makes initBottomBannerAd use the default ad source and parameter.
                adBottomBannerMap = null;

                isCalled[0] = true;
                isCalling[0] = false;
                checkCompleted();
            }
        });

        // Slot 1 fetches the extra features list. appResumeCallBack reads it later to decide
        // whether to show the camera shortcut.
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
                if (ResourceTaker.ISDEBUG)
                    Log.d(getClass().getName(), "fail to get extra features", e);
                // A null response means the camera shortcut is never offered on this screen.
                extraFeaturesResponse = null;

                isCalled[1] = true;
                isCalling[1] = false;
                checkCompleted();
            }
        });
    }

    @Override
    protected void checkCompleted() {
        // Both slots must be done. Each callback calls this, so the UI work starts after the later
        // of the two completes, whether it succeeded or failed.
        if (isCalled[0] && isCalled[1]) {
            // The callbacks may arrive off the main thread, so the view work is posted to the
            // handler.
            _Handler.post(new Runnable() {
                @Override
                public void run() {
                    initBottomBannerAd();

                    // Only a non-null layout bean gives a layout type. With a null bean, no tabs
                    // are built.
                    buildPhotoFragment(customLayout != null ? customLayout.customLayout : null);
                    dismissLoading();
                }
            });
        }
    }

    void initBottomBannerAd() {
        // Uses the received source and parameter when the ad request succeeded, otherwise the
        // defaults from ResourceTaker.
        if (adBottomBannerMap != null) {
            String adSource = adBottomBannerMap.get("ADSOURCE");
            String adParam = adBottomBannerMap.get("ADPARAM");
            adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
        } else {
            adView.switchADSource(_self, ResourceTaker.MTEL_DEFAULT_BOTTOMADSOURCE,
                    ResourceTaker.MTEL_DEFAULT_BOTTOMADPARAM);
        }
    }

    private void buildPhotoFragment(final String strLayoutType) {
        // Posted again, so the pager is rebuilt after any work already queued on the handler.
        _Handler.post(new Runnable() {
            @Override
            public void run() {
                // Detaching the old adapter first lets a rebuild start with an empty pager. The
                // tab strip is invalidated so it redraws for the new adapter.
                CustomLayoutActivity.this.viewPager.setAdapter(null);
                CustomLayoutActivity.this.tabs.invalidate();

                // "normal" fills the pages with CustomImageListFragment and "diy" with
                // CustomRecaptionImageListFragment. Any other value, including null, adds no tabs.
                if ("normal".equals(strLayoutType)) {
                    // The adapter constructor already attaches itself to the pager, so addTab only
                    // has to add pages and notify.
                    TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);

                    Bundle bundleNew = new Bundle();
                    bundleNew.putString("EXTRA_TYPE", "TYPE_NEW");
                    bundleNew.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleNew.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    // Page order is fixed: 0 new, 1 hot, 2 favourites. Each bundle carries the
                    // list type, the category id and the layout bean, and getItem hands that
                    // bundle to the fragment. The ActionBar.Tab objects only carry the TabInfo tag
                    // and the listener; they are not added to the action bar here, and the strip
                    // takes its titles from getPageTitle.
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_new))
                                    .setIcon(R.drawable.rating_good), CustomImageListFragment.class, bundleNew,
                            R.drawable.rating_good, getResources().getString(R.string.type_new));

                    Bundle bundleHot = new Bundle();
                    bundleHot.putString("EXTRA_TYPE", "TYPE_HOT");
                    bundleHot.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleHot.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_hot))
                                    .setIcon(R.drawable.rating_important), CustomImageListFragment.class, bundleHot,
                            R.drawable.rating_important, getResources().getString(R.string.type_hot));

                    Bundle bundleFav = new Bundle();
                    bundleFav.putString("EXTRA_TYPE", "TYPE_FAV");
                    bundleFav.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleFav.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_fav))
                                    .setIcon(R.drawable.rating_favorite), CustomImageListFragment.class, bundleFav,
                            R.drawable.rating_favorite, getResources().getString(R.string.type_fav));

                    // The tab strip sends tab clicks and page changes to the adapter, then is
                    // bound to the pager to draw its titles.
                    tabs.setOnTabClickListener(tabAdapter);
                    tabs.setOnPageChangeListener(tabAdapter);
                    tabs.setViewPager(viewPager);

                    // Hot (position 1) is the starting page. The static index and the Flurry event
                    // are set here directly for that first page.
                    viewPager.setCurrentItem(1);
                    intCurrentViewPagerItem = 1;
                    logFlurry("TYPE_HOT");
                } else if ("diy".equals(strLayoutType)) {
                    // Same three tabs, bundles and starting page as the "normal" branch; only the
                    // fragment class differs.
                    TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);

                    Bundle bundleNew = new Bundle();
                    bundleNew.putString("EXTRA_TYPE", "TYPE_NEW");
                    bundleNew.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleNew.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    // Recaption list fragments get the same type, category and layout arguments as
                    // the plain lists.
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_new))
                                    .setIcon(R.drawable.rating_good), CustomRecaptionImageListFragment.class,
                            bundleNew, R.drawable.rating_good, getResources().getString(R.string.type_new));

                    Bundle bundleHot = new Bundle();
                    bundleHot.putString("EXTRA_TYPE", "TYPE_HOT");
                    bundleHot.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleHot.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_hot))
                                    .setIcon(R.drawable.rating_important), CustomRecaptionImageListFragment.class,
                            bundleHot, R.drawable.rating_important, getResources().getString(R.string.type_hot));

                    Bundle bundleFav = new Bundle();
                    bundleFav.putString("EXTRA_TYPE", "TYPE_FAV");
                    bundleFav.putString("EXTRA_CAT", strCurrentTargetId);
                    bundleFav.putSerializable("EXTRA_CUSTOMLAYOUT", customLayout);
                    tabAdapter.addTab(
                            actionBar.newTab().setText(getResources().getString(R.string.type_fav))
                                    .setIcon(R.drawable.rating_favorite), CustomRecaptionImageListFragment.class,
                            bundleFav, R.drawable.rating_favorite, getResources().getString(R.string.type_fav));

                    // Wiring order matches the "normal" branch: click and page listeners first,
                    // then the pager.
                    tabs.setOnTabClickListener(tabAdapter);
                    tabs.setOnPageChangeListener(tabAdapter);
                    tabs.setViewPager(viewPager);

                    // Starts on the hot page, as the "normal" branch does.
                    viewPager.setCurrentItem(1);
                    intCurrentViewPagerItem = 1;
                    logFlurry("TYPE_HOT");
                }
            }
        });
    }

    private void logFlurry(String strTabType) {
        Map<String, String> parameter = new HashMap<String, String>();
        // Category name rule: an empty name or the id "all" is reported as "All". Example: id "12"
        // with name "Cats" reports "Cats", and id "all" with name "Cats" reports "All".
        if (TextUtils.isEmpty(strCurrentTargetName) || "all".equals(strCurrentTargetId)) {
            parameter.put("Category Name", "All");
        } else {
            parameter.put("Category Name", strCurrentTargetName);
        }
        // Loads started from this screen always report "N" for load more.
        parameter.put("Is Load More", "N");
        // Maps the tab type to an event name. An unknown type leaves the name empty, and that
        // empty event is still logged. Example: TYPE_FAV gives "Load Bookmarked Image List By
        // Category".
        String strTargetEvent = "";
        if ("TYPE_HOT".equals(strTabType)) {
            strTargetEvent = "Load Hot Image List By Category";
        } else if ("TYPE_NEW".equals(strTabType)) {
            strTargetEvent = "Load Latest Image List By Category";
        } else if ("TYPE_FAV".equals(strTabType)) {
            strTargetEvent = "Load Bookmarked Image List By Category";
        } else if ("TYPE_RECOMMEND".equals(strTabType)) {
            strTargetEvent = "Load Recommend Photo List";
        }

        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "Flurry log: " + strTargetEvent + "/" + parameter);

        // Sends the event with the category and load-more parameters.
        FlurryAgent.logEvent(strTargetEvent, parameter);
    }

    /**
     * Pager adapter over a list of TabInfo. It creates each page's fragment from the stored class
     * and arguments, tracks live pages in the activity's registeredFragments, and reacts to swipes
     * and tab clicks by notifying the list fragments.
     */
    public class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        /**
         * Position in this list is the page position, so getItem, getPageTitle and onPageSelected
         * all index into it directly.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        FragmentManager fm;

        /**
         * Immutable record of one page: the fragment class, its argument bundle, an icon resource
         * and the title shown in the tab strip.
         */
        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            private final int res_icon;
            private final String title;

            TabInfo(Class<?> _class, Bundle _args, int _res, String _title) {
                clss = _class;
                args = _args;
                res_icon = _res;
                title = _title;
            }

        }

        /**
         * setAdapter runs while mTabs is still empty, so the pager starts with zero pages. Each
         * later addTab call notifies it of the new count.
         */
        public TabsAdapter(_AbstractActionBarActivity _activity, ViewPager pager, FragmentManager fragmentManager) {
            super(fragmentManager);
            fm = fragmentManager;
            mContext = _activity;
            mActionBar = _activity.getSupportActionBar();
            mViewPager = pager;
            // The adapter also registers as the pager's page listener, so swipes reach
            // onPageSelected and onPageScrolled.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * The TabInfo becomes the ActionBar tab's tag. onTabSelected finds the page by comparing
         * that tag by identity.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int _res, String title) {
            TabInfo info = new TabInfo(clss, args, _res, title);
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            // Without this call the pager would keep the old count and not show the new page.
            notifyDataSetChanged();
        }

        public void setCat(String strCat) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageScrollStateChanged: " + position);
        }

        /**
         * Runs on every scroll step. It calls dataSetUpdate on each live list fragment except the
         * one at the reported position, and any exception is dropped. Example: while swiping from
         * page 1 toward 2, position is 1, so the fragments at 0 and 2 are updated.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageScrolled: " + position);
            try {
                // Iterates by index and keyAt because SparseArray keys are positions, not a dense
                // 0..n range.
                for (int i = 0; i < registeredFragments.size(); ++i) {
                    Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
                    if (f instanceof _InterfaceImageListFragment) {
                        if (position != registeredFragments.keyAt(i)) {
                            ((_InterfaceImageListFragment) f).dataSetUpdate();
                        }
                    }

                }
            } catch (Exception e) {
            }
        }

        /**
         * Records the new page in the static index that onTabClick compares against, logs the
         * page's type and refreshes the bottom ad.
         */
        @Override
        public void onPageSelected(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageSelected: " + position);
            intCurrentViewPagerItem = position;
            TabInfo info = mTabs.get(position);
            Bundle args = info.args;

            logFlurry(args.getString("EXTRA_TYPE"));

            // Unlike onPageScrolled, this updates every list fragment the manager holds, including
            // the selected one. The list is null-checked because the manager may not have created
            // it yet.
            List<Fragment> flist = fm.getFragments();
            if (flist != null) {
                for (Fragment f : flist) {
                    if (f instanceof _InterfaceImageListFragment) {
                        ((_InterfaceImageListFragment) f).dataSetUpdate();
                    }
                }
            }
            if (adView != null)
                adView.refresh();
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Moves the pager to the page whose TabInfo is the tab's tag. A tag matching no entry does
         * nothing.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Builds a new fragment of the page's class with the page's argument bundle. The same
         * bundle object is reused each time the page is recreated.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "getItem: " + info.args.getString("EXTRA_TYPE") + "/"
                        + info.args.getString("EXTRA_CAT"));
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        /**
         * The superclass may return a fragment restored from saved state instead of calling
         * getItem. Either way the fragment is recorded under its position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "instantiateItem: " + position);
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwrites any earlier entry for the position, so the map holds at most one fragment
            // per page.
            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "destroyItem: " + position);
            // The entry is removed before the superclass tears the page down, so
            // registeredFragments never holds a page that is being destroyed.
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null for a position that is not currently instantiated.
         */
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
         * An out-of-range position throws inside the try and returns null instead of failing.
         */
        public TabInfo getTabInfo(int position) {
            TabInfo info = null;
            try {
                info = mTabs.get(position);
            } catch (Exception e) {

            }
            return info;
        }

        /**
         * Passes the tag, category, nature id and titles to every list fragment held by the
         * fragment manager, so all pages reload together.
         */
        public void reload(String tagId, String catId, String tagNatureId, String title, String parentTitle) {
            for (int position = 0; position < getCount(); position++) {
            }

            List<Fragment> flist = fm.getFragments();
            for (Fragment f : flist) {
                if (f instanceof _InterfaceImageListFragment) {
                    ((_InterfaceImageListFragment) f).reloadFromActivity(tagId, catId, tagNatureId, title,
                            parentTitle);
                }
            }
        }

        /**
         * A click on the tab of the page already shown scrolls that page's list to the top.
         * Example: with page 1 current, clicking tab 1 scrolls to top, while clicking tab 2 does
         * nothing here and leaves the page change to the strip and pager.
         */
        @Override
        public void onTabClick(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem);

            // The static index is the only record of the current page that this check uses.
            if (intCurrentViewPagerItem == position) {
                // Reads from the shared map, so a page not instantiated yet gives null and fails
                // the instanceof check.
                Fragment f = registeredFragments.get(intCurrentViewPagerItem);
                if (f instanceof _InterfaceImageListFragment) {
                    ((_InterfaceImageListFragment) f).scrollToTop();
                }
            }
        }

    }

    /**
     * Adapter with the same members and behaviour as TabsAdapter. It also writes into the shared
     * registeredFragments and the static page index, so only one of the two adapters should drive
     * the pager at a time.
     */
    private class TabsRecaptionAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
        FragmentManager fm;

        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            private final int res_icon;
            private final String title;

            TabInfo(Class<?> _class, Bundle _args, int _res, String _title) {
                clss = _class;
                args = _args;
                res_icon = _res;
                title = _title;
            }

        }

        /**
         * Like TabsAdapter, it attaches itself to the pager while its tab list is still empty.
         */
        public TabsRecaptionAdapter(_AbstractActionBarActivity _activity, ViewPager pager, FragmentManager fragmentManager) {
            super(fragmentManager);
            fm = fragmentManager;
            mContext = _activity;
            mActionBar = _activity.getSupportActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Tag, listener and notify work as in TabsAdapter.addTab.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, int _res, String title) {
            TabInfo info = new TabInfo(clss, args, _res, title);
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            notifyDataSetChanged();
        }

        public void setCat(String strCat) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageScrollStateChanged: " + position);
        }

        /**
         * Same rule as TabsAdapter: every live list fragment except the one at the scroll position
         * is told to update, and exceptions are dropped.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageScrolled: " + position);
            try {
                for (int i = 0; i < registeredFragments.size(); ++i) {
                    Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
                    if (f instanceof _InterfaceImageListFragment) {
                        if (position != registeredFragments.keyAt(i)) {
                            ((_InterfaceImageListFragment) f).dataSetUpdate();
                        }
                    }

                }
            } catch (Exception e) {
            }
        }

        /**
         * Records the page in the static index, logs its type, updates all held list fragments and
         * refreshes the ad, in the same order as TabsAdapter.
         */
        @Override
        public void onPageSelected(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onPageSelected: " + position);
            intCurrentViewPagerItem = position;
            TabInfo info = mTabs.get(position);
            Bundle args = info.args;

            logFlurry(args.getString("EXTRA_TYPE"));

            List<Fragment> flist = fm.getFragments();
            if (flist != null) {
                for (Fragment f : flist) {
                    if (f instanceof _InterfaceImageListFragment) {
                        ((_InterfaceImageListFragment) f).dataSetUpdate();
                    }
                }
            }
            if (adView != null)
                adView.refresh();
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Builds the page fragment from the stored class and argument bundle.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "getItem: " + info.args.getString("EXTRA_TYPE") + "/"
                        + info.args.getString("EXTRA_CAT"));
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        /**
         * Records the fragment returned by the superclass, whether new or restored, under its
         * position.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "instantiateItem: " + position);
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);

            return fragment;
        }

        /**
         * Removes the position from the shared map before the superclass destroys the page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "destroyItem: " + position);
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
         * Out-of-range positions return null instead of throwing.
         */
        public TabInfo getTabInfo(int position) {
            TabInfo info = null;
            try {
                info = mTabs.get(position);
            } catch (Exception e) {

            }
            return info;
        }

        /**
         * Forwards the reload request to every list fragment held by the fragment manager.
         */
        public void reload(String tagId, String catId, String tagNatureId, String title, String parentTitle) {
            for (int position = 0; position < getCount(); position++) {
            }

            List<Fragment> flist = fm.getFragments();
            for (Fragment f : flist) {
                if (f instanceof _InterfaceImageListFragment) {
                    ((_InterfaceImageListFragment) f).reloadFromActivity(tagId, catId, tagNatureId, title,
                            parentTitle);
                }
            }
        }

        /**
         * Scroll-to-top on a click of the current tab, as in TabsAdapter.
         */
        @Override
        public void onTabClick(int position) {
            if (ResourceTaker.ISDEBUG)
                Log.d(TAG, "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem);

            if (intCurrentViewPagerItem == position) {
                Fragment f = registeredFragments.get(intCurrentViewPagerItem);
                if (f instanceof _InterfaceImageListFragment) {
                    ((_InterfaceImageListFragment) f).scrollToTop();
                }
            }
        }

    }

    // SocialConnect
    @Override
    public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc) {
        // Links the Facebook account to the app's social service. It fetches the user's Facebook
        // profile, then passes its id, access token, name, email, image, gender and the user
        // country to socialUtil.login. The caller's callback is always invoked on the handler
        // thread, after the loading dialog is closed.
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB get user info form facebook");

        // The loading dialog opened here is closed in the success and failure paths of the "fb"
        // branch.
        showLoading(getResources().getString(R.string.loading_win_title),
                getResources().getString(R.string.loading_msg_downloadserver), null);

        bnFromFacebook = false;

        // Only the "fb" type is handled.
        if ("fb".equals(type)) {// Facebook
            final MyInfoTaker taker = new MyInfoTaker(rat, null);

            taker.getData(new BasicCallBack<MyInfoBean>() {
                @Override
                public void recivedData(MyInfoBean infoBean) {
                    if (infoBean != null) {
                        if (ResourceTaker.ISDEBUG)
                            Log.d(TAG, "FB login to whatscap social connect");

                        // The access token comes from the active session, which must be open by
                        // the time the profile has been fetched.
                        socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(),
                                infoBean.strName, // name
                                infoBean.strEMail, // email
                                null, // linkage account
                                infoBean.strImageURL, infoBean.strGender, rat.getUserCountry(),
                                new BasicCallBack<LinkageStatusResponse>() {
                                    @Override
                                    public void recivedData(final LinkageStatusResponse response) {
                                        // The result is posted to the handler so the dialog is
                                        // closed and the caller is notified on the UI thread.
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

                                                // Chooses the error text by exception type: a socket
                                                // timeout or another SocketException shows the
                                                // timeout text, and an unknown host shows the
                                                // no-network text. The caller's onFail runs before
                                                // the error dialog is shown.
                                                String strMessage = getResources().getString(R.string.error_unknown);
                                                if (ex instanceof SocketTimeoutException) {
                                                    strMessage = getResources().getString(
                                                            R.string.error_network_timeout);
                                                } else if (ex instanceof UnknownHostException) {
                                                    strMessage = getResources().getString(R.string.error_no_network);
                                                } else if (ex instanceof SocketException) {
                                                    strMessage = getResources().getString(
                                                            R.string.error_network_timeout);
                                                } else if (ex instanceof HttpHostConnectException) {
                                                    strMessage = getResources().getString(
                                                            R.string.error_server_maintain);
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
                        // A null profile goes to this callback's own onFail, so the user sees the
                        // same loading-close and error dialog as with a network failure, with the
                        // unknown-error text.
                        onFail(new Exception("no fb my info"));
                    }
                }

                @Override
                public void onFail(final Exception ex) {
                    if (ResourceTaker.ISDEBUG)
                        Log.d(TAG, "fail to get fb my info", ex);

                    // Same sequence as a failed login: close loading, notify the caller, then show
                    // an error picked by exception type.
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
     * Entry point for sharing an ad photo to Facebook, and re-entered from onSessionStateChange
     * once a session opens. With no open session, the user is asked to log in. With an open
     * session it either shares, connects first, or asks for publish permissions, depending on what
     * is already in place.
     */
    @Override
    public void publishSCADPhoto(String type, final AdPhotoBean photoBean, final BasicCallBack<LinkageStatusResponse> bc) {
        if ("fb".equals(type)) {
            // Missing, unopened or closed sessions all lead to the login prompt.
            if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()
                    || Session.getActiveSession().isClosed()) {
                AlertDialog.Builder ab = new AlertDialog.Builder(_self);
                ab.setMessage(getResources().getString(R.string.fb_login_msg));
                ab.setPositiveButton(getResources().getString(R.string.fb_login_join),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The session is read again when the user confirms, since it may
                                // have changed while the dialog was open.
                                Session session = Session.getActiveSession();
                                // This callback carries the photo and the caller's callback, so
                                // onSessionStateChange can resume the share once the session
                                // opens.
                                SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);

                                // A session that exists but was never opened is opened for reading
                                // with the app's read permissions. Otherwise a new active session
                                // is opened with the login UI allowed.
                                if (session != null && !session.isOpened() && !session.isClosed()) {
                                    if (ResourceTaker.ISDEBUG)
                                        Log.d(TAG, "FB openForRead");

                                    Session.OpenRequest request = new Session.OpenRequest(_self)
                                            .setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION)
                                            .setDefaultAudience(SessionDefaultAudience.EVERYONE);
                                    request.setCallback(statusCallback);
                                    session.openForRead(request);
                                } else {
                                    if (ResourceTaker.ISDEBUG)
                                        Log.d(TAG, "FB openActiveSession with callback");
                                    // openActiveSession with true may show the Facebook login
                                    // screen. Its result comes back through onActivityResult.
                                    Session.openActiveSession(_self, true, statusCallback);
                                }
                                dialog.dismiss();
                            }
                        });
                ab.setNegativeButton(getResources().getString(R.string.fb_login_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                ab.show();
            } else {
                // Publishing needs every permission in the publish list, as checked by canPublish.
                if (canPublish()) {
                    // Already linked to the social service, so the photo is shared directly.
                    if (socialUtil.isLogin()) {
                        publishSCADPhoto(photoBean);
                    } else {
                        // With no caller callback, a default one shares the photo after a
                        // successful connect and logs out on any other status or failure.
                        if (bc == null) {
                            socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
                                @Override
                                public void recivedData(LinkageStatusResponse response) {
                                    if ("OK".equals(response.getReturnStatus())) {
                                        if (photoBean != null)
                                            publishSCADPhoto(photoBean);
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
                            // A caller-supplied callback receives the connect result itself, so
                            // the share is left to the caller.
                            socialConnect(type, bc);
                        }
                    }
                } else {
                    // The session is open but lacks publish permissions, so they are requested
                    // with the photo and callback kept for when they are granted.
                    requestNewPermissions(photoBean, bc);
                }
            }
        }
    }

    /**
     * Shares the photo through the social service's connection. When no connection id exists yet,
     * it connects first and retries on an "OK" status, or logs out otherwise.
     */
    private void publishSCADPhoto(final AdPhotoBean photoBean) {
        // This method reads the social util through getSocialUtil() instead of the field set in
        // onCreate.
        final SocialUtil socialUtil = rat.getSocialUtil();
        String strConnectionId = socialUtil.getConnectionId();
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB strConnectionId: " + strConnectionId);

        // An empty or null connection id means the social link is not set up yet.
        if (!TextUtils.isEmpty(strConnectionId)) {
            // Success shows a short toast on the handler thread, and a failure shows nothing.
            socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null, new BasicCallBack<ShareResponse>() {
                @Override
                public void recivedData(final ShareResponse response) {
                    _Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The toast appears only for a non-null response whose status is "OK".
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
        } else {
            // After a successful connect this method calls itself again, this time expecting a
            // connection id.
            socialConnect("fb", new BasicCallBack<LinkageStatusResponse>() {
                @Override
                public void recivedData(LinkageStatusResponse response) {
                    if ("OK".equals(response.getReturnStatus())) {
                        if (photoBean != null)
                            publishSCADPhoto(photoBean);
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

    /**
     * Posts a fixed name, caption, description and link to the user's feed with the active
     * session. It does nothing when there is no active session.
     */
    private void publishFeedDialogBackground() {
        Session session = Session.getActiveSession();

        if (session != null) {
            Bundle postParams = new Bundle();
            postParams.putString("name", "4444Facebook SDK for Android TEST");
            postParams.putString("caption", "444TEST APP Link.");
            postParams
                    .putString(
                            "description",
                            "444 The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
            postParams.putString("link", "https://fb.me/APP_LINK_ID");

            // The callback shows the new post's id in a toast, or the request error's message when
            // one is set. Any exception inside the callback is dropped.
            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    try {
                        JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                        String postId = null;
                        try {
                            postId = graphResponse.getString("id");
                        } catch (JSONException e) {
                            if (ResourceTaker.ISDEBUG)
                                Log.i(getClass().getName(), "JSON error " + e.getMessage());
                        }
                        FacebookRequestError error = response.getError();
                        if (error != null) {
                            Toast.makeText(_self.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(_self.getApplicationContext(), postId, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    }
                }
            };

            // A POST to the me/feed graph path, run on a background task by RequestAsyncTask.
            Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    /**
     * Shared handler for session changes from SessionStatusCallback and onResume. It acts only for
     * an open session with a photo to share: it restarts publishSCADPhoto when publishing is
     * already allowed, or asks once for publish permissions.
     */
    @Override
    public void onSessionStateChange(Session session, SessionState state, Exception exception, AdPhotoBean adPhoto,
            BasicCallBack<LinkageStatusResponse> bc) {
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB onSessionStateChange state.isOpened() : " + state.isOpened());
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB onSessionStateChange session.isOpened() : " + session.isOpened());
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB onSessionStateChange session.isClosed() : " + session.isClosed());
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB onSessionStateChange adPhoto : " + (adPhoto == null ? "null" : "not null"));

        // Calls without a photo, such as the one from onResume, stop here after logging.
        if (session != null && session.isOpened() && adPhoto != null) {
            // publishSCADPhoto now sees an open session, so it moves on to sharing or connecting
            // instead of showing the login prompt.
            if (canPublish()) {
                publishSCADPhoto("fb", adPhoto, bc);
            } else {
                // The request is made at most once until logout, because requestingFBPermission is
                // never cleared elsewhere in this class.
                if (!requestingFBPermission && !requestedFBPermission) {
                    requestingFBPermission = true;

                    if (ResourceTaker.ISDEBUG)
                        Log.d(TAG, "FB onSessionStateChange --> requestingFBPermission");

                    requestNewPermissions(adPhoto, bc);
                }
            }
        }
    }

    /**
     * Asks the open session for the publish permissions. The result arrives through
     * onActivityResult at NewPermissionsCallBack, which carries the photo and the caller's
     * callback.
     */
    @Override
    public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
        Session session = Session.getActiveSession();

        if (ResourceTaker.ISDEBUG)
            Log.d(TAG,
                    "FB requestNewPermissions: photoBean is " + (photoBean == null ? "null" : "not null")
                            + " going to call? "
                            + (session != null && session.isOpened() && !session.isClosed()));

        // Nothing is requested unless the session is open and not closed.
        if (session != null && session.isOpened() && !session.isClosed()) {
            try {
                Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);

                // The request code lets the session match the returned activity result to this
                // reauthorisation.
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self,
                        ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE)
                        .setCallback(newPermissionCallBack).setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);

                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (UnsupportedOperationException e) {
                if (ResourceTaker.ISDEBUG)
                    Log.d(TAG, "FB requestNewPermissions fail: " + e.toString(), e);
            }
        }
    }

    /**
     * False without an open session. Otherwise true only if the granted list contains every
     * publish permission.
     */
    @Override
    public boolean canPublish() {
        boolean allowPublishingStreams = false;
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> permissions = session.getPermissions();
            allowPublishingStreams = checkPermissionGrant(permissions);
        }
        return allowPublishingStreams;
    }

    /**
     * Returns true only when every entry of the required publish list is present in the given
     * list. Example: required {a, b} with granted {a} returns false, and an empty required list
     * returns true.
     */
    @Override
    public boolean checkPermissionGrant(List<String> permissions) {
        boolean allowPermission = true;

        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "FB PermissionGrant: " + permissions);

        // Stops at the first missing permission, since one missing entry is enough to refuse.
        for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
            if (!permissions.contains(p)) {
                allowPermission = false;
                break;
            }
        }
        return allowPermission;
    }

    /**
     * Clears the Facebook session and the app's social login together. The next share attempt
     * therefore starts again from the login prompt.
     */
    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        if (session != null) {
            // Only an unclosed session is closed, and its token information is cleared with it.
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        }
        // With no active session, publishSCADPhoto shows the login dialog next time.
        Session.setActiveSession(null);
        requestingFBPermission = false;
        requestedFBPermission = false;
        requestingSocialConnect = false;

        // Also clears the social service login, so socialUtil.isLogin reports logged out
        // afterwards.
        socialUtil.logout();
    }

    /**
     * Session callback that forwards each state change to onSessionStateChange with the photo and
     * caller callback it was built with, or with nulls for the default instance.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        private AdPhotoBean photoBean = null;
        private BasicCallBack<LinkageStatusResponse> bc;

        /**
         * The no-argument form leaves the photo null, so state changes only get logged.
         */
        private SessionStatusCallback() {
            // Do nothing
        }

        /**
         * Used by the login prompt so the pending share survives the login round trip.
         */
        private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
            this();
            this.bc = bc;
            this.photoBean = photoBean;
        }

        /**
         * Each state change is passed on, with no one-shot guard.
         */
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception, photoBean, bc);
        }
    }

    /**
     * One-shot callback for the publish permission request. When permissions are granted, it links
     * the account through socialConnect, which then leads to sharing the photo.
     */
    private class NewPermissionsCallBack implements Session.StatusCallback {
        private AdPhotoBean photoBean;
        private BasicCallBack<LinkageStatusResponse> bc;
        /**
         * Only the first invocation is handled, including one that reports an error or missing
         * permissions; any later state change is ignored.
         */
        private boolean called = false;

        private NewPermissionsCallBack() {
            // Do nothing
        }

        private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
            this();
            this.bc = bc;
            this.photoBean = photoBean;
        }

        /**
         * Reads the session's granted permissions and goes on only if there is no error, the
         * session is open and every publish permission is present.
         */
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // The flag is set before any other check, so a first call that fails still spends this
            // callback.
            if (!called) {
                called = true;

                if (session != null) {
                    List<String> permissions = session.getPermissions();

                    boolean allowPermission = checkPermissionGrant(permissions);

                    if (ResourceTaker.ISDEBUG)
                        Log.d(TAG, "FB NewPermissionsCallBack allowPermission: " + allowPermission);

                    // All three conditions are needed before the account is linked.
                    if (exception == null && session != null && session.isOpened() && allowPermission) {
                        if (photoBean != null) {
                        }

                        // The activity-wide flag lets only one permission callback go on to social
                        // connect until logout resets it.
                        if (!requestedFBPermission) {
                            // allowPermission is true on this path, so the flag becomes true.
                            requestedFBPermission = allowPermission;
                            // With no caller callback, a default one shares the photo on an "OK"
                            // link status and logs out on any other status or failure.
                            if (bc == null) {
                                bc = new BasicCallBack<LinkageStatusResponse>() {
                                    @Override
                                    public void recivedData(LinkageStatusResponse response) {
                                        if ("OK".equals(response.getReturnStatus())) {
                                            if (photoBean != null)
                                                publishSCADPhoto(photoBean);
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
                            // Linking runs on every path past the flag check, whether or not a
                            // photo is pending.
                            socialConnect("fb", bc);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns to the calling activity with a section to open. The result carries type, id, name
     * and "ADPHOTO" as the source, and this screen finishes. A null or unknown type does nothing
     * and the screen stays open.
     */
    @Override
    public void goToTargetSection(String strType, String strId, String name) {
        if (ResourceTaker.ISDEBUG)
            Log.d(TAG, "goToTargetSection: " + strType + "/" + strId + "/" + name);
        // Categories and tags put their values directly into the result intent.
        if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)) {
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_CAT);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra("EXTRA_FROM", "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        } else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)) {
            Intent data = new Intent();
            data.putExtra("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_TAG);
            data.putExtra("EXTRA_ID", strId);
            data.putExtra("EXTRA_NAME", name);
            data.putExtra("EXTRA_FROM", "ADPHOTO");
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        } else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)) {
            // Extra features build a Bundle and copy it in with putExtras; the receiver sees the
            // same keys as in the other two branches.
            Intent data = new Intent();
            Bundle extra = new Bundle();
            extra.putString("EXTRA_TYPE", URLScheme2TargetUtil.TYPE_EXTRAFEATURE);
            extra.putString("EXTRA_ID", strId);
            extra.putString("EXTRA_NAME", name);
            extra.putString("EXTRA_FROM", "ADPHOTO");
            data.putExtras(extra);
            setResult(Consts.RESULTCODE_GOTOTARGETSECTION, data);
            finish();
        }
    }

    /**
     * Besides bnCameraButtonIsShowing, these fields are not read or written in this class.
     */
    boolean bnFirstShowCameraButton = false;
    /**
     * True from the moment the camera shortcut is shown until its fade ends, so repeated resumes
     * don't restart it.
     */
    boolean bnCameraButtonIsShowing = false;
    String strCurrentType = null;
    int intCurrentVersionCode = 0;

    /**
     * Runs when the app comes back to the foreground. When the extra features have loaded and the
     * shortcut is not already up, it shows the camera shortcut, wired to the first feature with an
     * id below 5. Timeline: visible at 0 s, fade starts at 4 s, gone at 6 s.
     */
    HandleAppResumeCallBack appResumeCallBack = new HandleAppResumeCallBack() {
        @Override
        public void onResume() {
            if (ResourceTaker.ISDEBUG)
                Log.d(getClass().getName(), "HandleAppResumeCallBack onResume");

            // Before the extra features request returns, or when it failed, the response is null
            // and nothing is shown.
            if (extraFeaturesResponse != null && extraFeaturesResponse.extraFeatures != null
                    && extraFeaturesResponse.extraFeatures.size() > 0 && bnCameraButtonIsShowing == false) {

                ExtraFeatureSelfieBean targetSelfie = null;
                // Takes the first feature in list order whose id is below 5. Later matches are
                // ignored.
                for (ExtraFeatureSelfieBean feature : extraFeaturesResponse.extraFeatures) {
                    if (feature.id < 5) {
                        targetSelfie = feature;
                        break;
                    }
                }

                // With no matching feature, or with the camera views missing, the flag stays
                // false, so the next resume checks again.
                if (targetSelfie != null && llCamera != null && btnCamera != null) {
                    bnCameraButtonIsShowing = true;
                    final String selfieId = Long.toString(targetSelfie.id);
                    llCamera.setVisibility(View.VISIBLE);
                    // A click opens the extra feature section for the chosen id and hides the
                    // shortcut right away.
                    btnCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToTargetSection(URLScheme2TargetUtil.TYPE_EXTRAFEATURE, selfieId, "");
                            llCamera.setVisibility(View.GONE);
                        }
                    });

                    // Fade out the camera button after a short delay
                    _Handler.postDelayed(new Runnable() {
                        // Runs 4000 ms after the shortcut appears and fades it from full to zero
                        // opacity over 2000 ms.
                        @Override
                        public void run() {
                            AlphaAnimation ani = new AlphaAnimation(1f, 0f);
                            ani.setDuration(2000);
                            ani.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Clicks are disabled as soon as the fade starts, so a fading
                                    // button cannot trigger navigation.
                                    btnCamera.setOnClickListener(null);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // Hiding the view and clearing the flag at the end allows the
                                    // shortcut to appear again on a later resume.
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
    };

    /**
     * Opens the comment dialog for one photo, passing its id as EXTRA_PHOTOID.
     */
    @Override
    public void showCommentDialog(long photoId) {
        CommentDialog dialog = new CommentDialog();
        Bundle args = new Bundle();
        args.putLong("EXTRA_PHOTOID", photoId);
        dialog.setArguments(args);

        // Shown with the activity's fragment manager under the tag "CommentDialog".
        dialog.show(fragmentManager, "CommentDialog");
    }
}
