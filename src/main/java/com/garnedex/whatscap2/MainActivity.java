/*
 * Runs the app's main screen: a navigation drawer menu, a tab strip over two view pagers of photo
 * list fragments, a bottom banner ad, and the Facebook login and sharing flow. onCreate restores
 * the Facebook session, reads the launch extras and builds the layout, then initData starts nine
 * requests whose callbacks set flags in isCalled. checkCompleted waits until all nine flags are
 * set, then builds the menu, the home tabs or a requested target section, the banner and the
 * startup dialogs. Menu picks arrive through loadImageList, which either opens another activity or
 * calls rebuildPhotoFragment to switch between the home pager and a filtered second pager.
 * Facebook sharing is chained through publishSCADPhoto, onSessionStateChange and the two Session
 * callbacks until the session is open, publish permissions are granted and the social connection
 * exists.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.garnedex.whatscap2.Widget.CommentDialog;
import com.garnedex.whatscap2.Widget.SearchDialog;
import com.garnedex.whatscap2.Widget.SearchPopupWindow;
import com.garnedex.whatscap2.bean.AdPhotoBean;
import com.garnedex.whatscap2.bean.AdPhotoListResponse;
import com.garnedex.whatscap2.bean.CategoryBean;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.garnedex.whatscap2.bean.ExtraFeatureSelfieBean;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.garnedex.whatscap2.bean.LinkageStatusResponse;
import com.garnedex.whatscap2.bean.LoginResponse;
import com.garnedex.whatscap2.bean.ShareResponse;
import com.garnedex.whatscap2.bean.SubCategoryBean;
import com.garnedex.whatscap2.bean.TagNatureListResponse;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.garnedex.whatscap2.util.SocialUtil;
import com.garnedex.whatscap2.util.URLScheme2TargetUtil;
import com.facebook.FacebookRequestError;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the menu, social login, ad section, comment dialog and image list loading interfaces,
 * so the menu fragments and image list fragments drive navigation and sharing through this
 * activity.
 */
public class MainActivity extends _AbstractMenuActivity implements MenuFragment.MenuListener, _InterfaceSocialConnectLogin, _InterfaceAdToSection, _InterfacePhotoCommentDialog, _InterfaceImageListFragment.OnLoadingInterface {

	/**
	 * Bottom banner view found in buildLayout; every lifecycle callback checks it for null before
	 * starting, resuming, pausing, stopping or destroying the ad.
	 */
	ADView adView;
	public final String TAG = getClass().getName();

	/**
	 * Intent extra keys shared by launch intents and child activity results: EXTRA_TYPE and
	 * EXTRA_ID select a target section, EXTRA_NAME carries its title and EXTRA_FROM the launch
	 * source.
	 */
	public static final String EXTRA_NAME = "EXTRA_NAME";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_ID = "EXTRA_ID";
	public static final String EXTRA_FROM = "EXTRA_FROM";

	// CAT, TAG or TAGNATURE
	static String strCurrentTargetBy = "CAT";
	/**
	 * The current filter is kept in static fields, so it is shared by all instances and outlives a
	 * recreated activity in the same process; buildPhotoFragment resets it to CAT with empty id,
	 * name and parent name.
	 */
	static String strCurrentTargetId = "";
	/**
	 * Tab position last selected or set in code; onTabClick compares taps against it, and
	 * rebuildPhotoFragment uses it to find the tab type to log after a reload.
	 */
	private static int intCurrentViewPagerItem = 0;

	// loading flags, one per data request
	private boolean[] isCalling = new boolean[] { false, false, false, false, false, false, false, false, false };
	/**
	 * Slot i of isCalled becomes true when request i of initData finishes: 0 categories, 1
	 * settings, 2 ad source, 3 crazy ad source, 4 ad photos, 5 tag natures, 6 bottom banner
	 * source, 7 mega ad source, 8 extra features. checkCompleted proceeds only when all nine are
	 * true; isCalling holds what each getData call returned.
	 */
	private boolean[] isCalled = new boolean[] { false, false, false, false, false, false, false, false, false };

	// data
	CategoryListResponse catListResponse;
	/**
	 * Null until the settings request succeeds, and every reader checks for null; its code,
	 * minworkedversioncode, url and message fields drive the version dialog, and customTabCatBean
	 * decides the fourth home tab.
	 */
	SettingResponse settingResponse;
	AdPhotoListResponse adPhotoListResponse;
	TagNatureListResponse tagNatureListResponse;
	/**
	 * Null when the extra features request fails; SELFIE menu picks, EXTRAFEATURE targets and the
	 * floating camera button all return early in that case.
	 */
	ExtraFeaturesResponse extraFeaturesResponse ;

	Map<String, String> mpCrazyAdSource;
	/**
	 * True until rebuildPhotoFragment runs; while it is true, logFlurry uses the homepage event
	 * names and adds no filter parameters.
	 */
	boolean isHomePage = true;

	// view
	ViewPager viewPager;
	/**
	 * Second pager holding new, hot and favourite tabs filtered by one category, tag or tag
	 * nature; rebuildPhotoFragment keeps exactly one of the two pagers visible.
	 */
	ViewPager viewPager2;

	private PagerSlidingTabStrip tabs;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private SearchPopupWindow popup;
	/**
	 * Replaced by the map from the bottom banner request, or set to null when that request fails,
	 * which makes initBottomBannerAd use the default source.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<>();
	SocialUtil socialUtil;

	static String strCurrentTargetName = "";
	static String strCurrentTargetParentName = "";
	/**
	 * requestingFBPermission and requestedFBPermission keep onSessionStateChange from asking for
	 * publish permissions more than once; logout clears all three flags.
	 */
	boolean requestingFBPermission = false;
	boolean requestedFBPermission = false;
	boolean requestingSocialConnect = false;

	/**
	 * Keyed by page position, so both pagers share one map. A position from viewPager2 overwrites
	 * the same position from viewPager.
	 */
	SparseArray<Fragment> registeredFragments = new SparseArray<>();
	/**
	 * Type and id of a section returned by a child activity in onActivityResult.
	 */
	String strTargetSectionType, strTargetSectionId;

	/**
	 * Built without a photo or result callback, so a session restored from saved state reports its
	 * changes to onSessionStateChange with nulls for both.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	/**
	 * Saves the active Facebook session into the bundle so onCreate can restore it with
	 * Session.restoreSession after the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	/**
	 * Handles three kinds of result: a section chosen in a child activity, share results (only
	 * logged) and Facebook login or reauthorisation; every result is also passed to the active
	 * session.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onActivityResult " + requestCode + " / " + resultCode);

		if (requestCode == Consts.REQUESTCODE_SHAREIMAGE) {
			if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "result code: Share resultcode");
		} else if (requestCode == Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION) {
			// Child activities started with REQUESTCODE_WAITFORGOTOTARGETSECTION can return
			// RESULTCODE_GOTOTARGETSECTION with type, id and name extras to jump to a section of
			// this screen.
			if (resultCode == Consts.RESULTCODE_GOTOTARGETSECTION) {
				String strTitleName = null;
				if (data != null) {
					if (data.getExtras() != null) {
						Bundle extras = data.getExtras();
						strTargetSectionType = extras.getString(EXTRA_TYPE);
						strTargetSectionId = extras.getString(EXTRA_ID);
						strTitleName = extras.getString(EXTRA_NAME);
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "onActivityResult extras.getString(EXTRA_ID): " + extras.getString(EXTRA_ID));
					}

					if (ResourceTaker.ISDEBUG)
						Log.d(getClass().getName(), "onActivityResult goToTargetSection: " + strTargetSectionType + "/" + strTargetSectionId + "/" + strTitleName);
					// Both type and id must be non-empty to navigate; the name may be null, and
					// goToTargetSection uses it only as the title of a tag.
					if (!TextUtils.isEmpty(strTargetSectionType) && !TextUtils.isEmpty(strTargetSectionId)) {
						// back from the activity, go to the selected section
						goToTargetSection(strTargetSectionType, strTargetSectionId, strTitleName);
					}
				}
			}
		}

		// bnFromFacebook marks results coming back from the Facebook login or permission screens;
		// requestNewPermissions uses REAUTH_ACTIVITY_CODE, so its result sets the flag too. The
		// flag is set before the base class and the session see the result.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE || requestCode == SocialUtil.REAUTH_ACTIVITY_CODE)
			bnFromFacebook = true;
		else
			bnFromFacebook = false;
		super.onActivityResult(requestCode, resultCode, data);

		// The session needs the activity result to finish opening or granting permissions, after
		// which it fires its status callback.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(_self, requestCode, resultCode, data);
	}

	/**
	 * Back always asks for confirmation instead of the default behaviour: leaving finishes the
	 * activity and cancel only closes the dialog.
	 */
	public void onBackPressed() {
		AlertDialog.Builder ab = new AlertDialog.Builder(_self);
		ab.setMessage(getResources().getString(R.string.confirm_exit));
		ab.setPositiveButton(getResources().getString(R.string.leave), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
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

	/**
	 * Set in checkCompleted when the category list holds the category whose id equals
	 * Consts.CATID_SECONDCREATION; used for the fourth home tab when the settings name no custom
	 * tab.
	 */
	private boolean bnHaveSecondCreationCatId = false;
	private CategoryBean cbSecondCreation = null;

	/**
	 * Lets onComplete show the floating camera button only once for this activity instance.
	 */
	boolean bnFirstShowCameraButton = false;
	/**
	 * Guards the app-resume callback while the camera button is on screen; reset when its fade-out
	 * animation ends.
	 */
	boolean bnCameraButtonIsShowing = false;
	/**
	 * Armed in onStart and checkCompleted, consumed and cleared by showDialogs, which shows the
	 * rating dialog before the version dialog.
	 */
	boolean bnShowRatingDialog = false;
	boolean bnShowVersionCheckDialog = false;
	/**
	 * Installed version code written by onStart; onCreate, checkCompleted and showDialogs read the
	 * package info again into their own locals.
	 */
	int intCurrentVersionCode = 0;
	/**
	 * Non-null only when the launch intent carried both a type and an id; checkCompleted invokes
	 * it once the data it needs has loaded.
	 */
	StartAppWithTargetSectionCallBack openAppWithTargetSectionCB = null;
	String strExtraAction = null;
	String strExtraId = null;

	/**
	 * Set when the app was opened from a push notification; buildPhotoFragment reads and clears it
	 * to open the new tab once.
	 */
	private boolean bnLandFromPush = false;

	/**
	 * Steps run in order: restore the Facebook session, read launch extras and log the start,
	 * clear any old fragment back stack, reset rating data on a version change, build the layout,
	 * start loading data and start the auto login.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addAppResumeCallBack(appResumeCallBack);

		// Keeps one SocialUtil obtained from getInstance for logout and login-state checks.
		socialUtil = SocialUtil.getInstance(_self, rat);

		// restore the fb session
		Session session = Session.getActiveSession();
		// Only when no session is active: restore from saved state if there is any, otherwise
		// create a new session, and make it active so later Session.getActiveSession calls return
		// it.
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

		if (session != null)
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fb token present: " + !TextUtils.isEmpty(session.getAccessToken()));

		// flurry
		String from = null;
		if (getIntent().getExtras() != null) {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "got extra");
			Bundle extras = getIntent().getExtras();
			from = extras.getString(EXTRA_FROM);

			// target section to open
			strExtraAction = extras.getString(EXTRA_TYPE);
			strExtraId = extras.getString(EXTRA_ID);
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "Extras: action: " + strExtraAction + "/ id: " + strExtraId);

			// The callback is built now but run from checkCompleted, because goToTargetSection
			// needs the category list and extra features that initData loads.
			if (strExtraAction != null && strExtraId != null) {
				openAppWithTargetSectionCB = new StartAppWithTargetSectionCallBack(strExtraAction, strExtraId) {
					@Override
					public void recivedData(final String name) {
						// Navigation is posted to _Handler; the action and id come from the
						// callback's own fields and are copied back into strExtraAction and
						// strExtraId first.
						_Handler.post(new Runnable() {
							@Override
							public void run() {
								strExtraAction = getAction();
								strExtraId = getId();

								goToTargetSection(strExtraAction, strExtraId, name);
							}
						});
					}

					@Override
					public void onFail(final Exception ex) {
					}
				};
			}
		} else {
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "extra is empty");
		}
		// App Start is logged only for a from value of normal or push; a missing or empty
		// EXTRA_FROM counts as normal, and any other value skips the event. Example: EXTRA_FROM
		// push logs App Start with FROM push and sets bnLandFromPush.
		Map<String, String> params = new HashMap<>();
		params.put("Language", rat.getCurrentLang());
		params.put("App Version", rat.getApplicationVersion());
		if (TextUtils.isEmpty(from)) {
			from = "normal";
		}
		if (from.equals("normal") || from.equals("push")) {
			params.put("FROM", from);
			FlurryAgent.logEvent("App Start", params);
		}
		// landing from push
		if ("push".equals(from)) bnLandFromPush = true;

		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreate-(savedInstanceState is null) :" + (savedInstanceState == null));
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onCreate-catListResponse==null : " + (catListResponse == null));

		// on a second launch the fragment manager may still hold old fragments, so clear the back stack
		if (fragmentManager != null) {
			int backStackCount = fragmentManager.getBackStackEntryCount();

			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreate-backStackCount: " + backStackCount);
			List<Fragment> fragments = fragmentManager.getFragments();
			int listcount = fragments != null ? fragments.size() : 0;
			if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onCreate-fragment list: " + listcount);

			for (int i = 0; i < backStackCount; i++) {
				// Get the back stack fragment id.
				int backStackId = getSupportFragmentManager().getBackStackEntryAt(i).getId();
				fragmentManager.popBackStack(backStackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		// When the stored rated version is older than the installed one, rating data is reset so
		// the rating prompt starts over for the new version. Example: stored 10, installed 11
		// resets and then stores 11; a failed package lookup gives 0, which causes no reset unless
		// the stored code is negative.
		final int prevVerison = rat.getUserRatedVersionCode();
		// This local shadows the field of the same name; the field itself is written in onStart.
		int intCurrentVersionCode;
		try {
			intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			intCurrentVersionCode = 0;

		}
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "Remind: UserRatedVersionCode prevVerison: " + prevVerison + "/current: " + intCurrentVersionCode);
		if (prevVerison < intCurrentVersionCode) rat.resetRateData();
		rat.setUserRatedVerisonCode(intCurrentVersionCode);

		// Records one more app launch with rat.
		rat.addOpenAppTime();

		// buildLayout must run before initData, because the completion code uses the views, pagers
		// and fragmentManager that buildLayout sets.
		buildLayout();
		initData();
        // Runs alongside initData; an OK return status stores the returned token, while other
        // statuses and failures leave the stored token unchanged.
        rat.getRTPlug().autologin(new BasicCallBack<LoginResponse>() {
            @Override
            public void recivedData(LoginResponse loginResponse) {
                if (loginResponse.getReturnStatus().equals("OK")){
                    rat.setUserToken(loginResponse.token);
                }
            }

            @Override
            public void onFail(Exception ex) {
                if(ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"autologin fail",ex);
            }
        });

	}

	/**
	 * Restarts the banner, stores the installed version code in the field and arms the rating
	 * dialog when rat says it is due; showDialogs displays it after loading completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (adView != null) adView.startAD();

		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "onStart: ShowRatingDialog: " + rat.isShowRatingDialog());
		try {
			intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			intCurrentVersionCode = 0;
		}

		if (rat.isShowRatingDialog()) bnShowRatingDialog = true;
	}

	/**
	 * Re-runs the session state handler, with no photo or callback, for a session that is opened
	 * or closed; for an open session this can start the publish-permission or social-connect
	 * steps.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (_AbstractResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onResume");

		if (adView != null) adView.resumeAD();

		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed()))
			onSessionStateChange(session, session.getState(), null, null, null);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPause");

		if (adView != null) adView.pauseAD();
	}

	/**
	 * Stops the banner and releases the ad bitmaps held by the ad taker before the base class
	 * stops.
	 */
	@Override
	public void onStop() {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onStop");
		if (adView != null) adView.stopAD();

		// free ad bitmaps
		rat.getADTaker().freeMemory();

		super.onStop();
	}

	/**
	 * Destroys the banner and again releases ad bitmaps before the base class tears down.
	 */
	public void onDestroy() {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onDestroy");
		if (adView != null) adView.destroy();

		// free ad bitmaps
		rat.getADTaker().freeMemory();

		super.onDestroy();
	}

	/**
	 * Inflates the main menu; its settings, search and face items are handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.action_settings);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The drawer toggle gets the first chance at every item, so the home icon opens and closes
		// the drawer.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Settings opens SettingActivity and search shows SearchDialog on the activity's fragment
		// manager; both consume the event.
		if (item.getItemId() == R.id.action_settings) {

			Intent settingIntent = new Intent(_self, SettingActivity.class);
			startActivity(settingIntent);

			return true;

		} else if (item.getItemId() == R.id.action_search) {
			SearchDialog dialog = new SearchDialog();
			dialog.show(fragmentManager, "SearchDialog");

			return true;
		} else if (item.getItemId() == R.id.action_face && catListResponse != null && catListResponse.categoryList != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			CategoryBean faceCategoryBean = null;
			for (int i = 0; i < catListResponse.categoryList.size(); i++) {
				if (catListResponse.categoryList.get(i).id == 23L) {
					faceCategoryBean = catListResponse.categoryList.get(i);
					break;
				}
			}
			if (faceCategoryBean == null) return true;
			final CategoryBean faceCatBean = faceCategoryBean;
			final String[] faceArray = new String[faceCatBean.subcatList.size()];
			for (int i = 0; i < faceCatBean.subcatList.size(); i++) {
				faceArray[i] = faceCatBean.subcatList.get(i).name;
			}

			// Item 0 is preselected; choosing an item loads that subcategory as a CAT list titled
			// with its name under the parent category's name, then closes the dialog. After
			// showing the dialog the method continues to the base handler.
			builder.setSingleChoiceItems(faceArray, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SubCategoryBean tagBean = faceCatBean.subcatList.get(which);
							loadImageList("CAT", String.valueOf(tagBean.id), tagBean.name, faceCatBean.name);
							dialog.dismiss();
						}
					}
			);

			builder.setTitle(faceCatBean.name);
			builder.setNegativeButton(getResources().getText(R.string.btnCancel), null);
			builder.create().show();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * syncState needs mDrawerToggle from buildLayout, which onCreate runs before onPostCreate.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onPostCreate");
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "onConfigurationChanged");
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets the content view, configures the action bar with the logo and no title, and finds the
	 * camera button, banner, drawer, tab strip and both pagers.
	 */
	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_main);

		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setIcon(R.drawable.logo);
			actionBar.setLogo(R.drawable.logo);
			actionBar.setTitle("");
		}

		// The floating camera container and its button, shown and faded by onComplete and the
		// app-resume callback.
		llCamera = findViewById(R.id.llCamera);
		btnCamera = findViewById(R.id.btnCamera);

		// top ad
		adView = (ADView) findViewById(R.id.adView);
		// The banner draws its ads from the shared ad taker, whose bitmaps onStop and onDestroy
		// release.
		adView.setADTaker(rat.getADTaker());

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,
				/* "open drawer" description */
				R.string.drawer_close
		) {

			/**
			 *  Called when a drawer has settled in a completely closed state.
			 */
			public void onDrawerClosed(final View view) {
				// The pop is posted so it runs after the close callback returns; it pops back to
				// and including the latest entry named with an empty string, undoing menu pages
				// that changeMenu pushed under that name.
				_Handler.post(new Runnable() {
					@Override
					public void run() {
						fragmentManager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
				});
			}

			/**
			 * Called when a drawer has settled in a completely open state.
			 */
			public void onDrawerOpened(final View drawerView) {
				FlurryAgent.logEvent("Action - Open Menu");
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		viewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 5 keeps up to five pages on each side alive, so all home tabs (five at most)
		// stay created and stay in registeredFragments.
		viewPager.setOffscreenPageLimit(5);
		viewPager2 = (ViewPager) findViewById(R.id.pager2);
		viewPager2.setOffscreenPageLimit(5);

		// Only set when the base class has not already provided a fragment manager.
		if (fragmentManager == null) fragmentManager = getSupportFragmentManager();

	}

	/**
	 * Shows the loading dialog and starts all nine requests together; each callback stores its
	 * result, marks its isCalled slot and calls checkCompleted. Only the category list and tag
	 * nature requests are required: their failures dismiss loading and show an error whose cancel
	 * finishes the activity, without marking their slot.
	 */
	@Override
	public void initData() {
		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		// init each loading
		isCalling[0] = rat.getCategoryListTaker().getData(new BasicCallBack<CategoryListResponse>() {

			@Override
			public void recivedData(final CategoryListResponse categoryListResponse) {
				catListResponse = categoryListResponse;
				isCalled[0] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get cat list fail", ex);
				// Maps the failure to a message: socket timeouts, connection and connect-timeout
				// errors and socket errors give the timeout text, an unknown host the no-network
				// text, host-connect and illegal-state failures the maintenance text, and anything
				// else the unknown-error text.
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof ConnectException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof java.net.SocketException) { // caused by read on network timeout
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof ConnectTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if (ex instanceof IllegalStateException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}


				dismissLoading();
				showError("",strMessage,new DialogInterface.OnCancelListener(){
					@Override public void onCancel(final DialogInterface dialog) {finish();}
				});
			}
		});
		// Settings are optional: on success they are also saved through the ad util, and on
		// failure the slot is still marked so loading can finish without them.
		isCalling[1] = rat.getSettingTaker().getData(new BasicCallBack<SettingResponse>() {
			@Override
			public void recivedData(final SettingResponse settingListResponse) {
				settingResponse = settingListResponse;

				rat.getADUtil().saveSetting(settingListResponse);
				isCalled[1] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get Setting fail", ex);
				isCalled[1] = true;
				checkCompleted();
			}

		});

		// For the four listed ad sources, ADSETTING is parsed as JSON and its vpon_country sets
		// the VponMeditaionAD location in upper case, with TW when it is empty. Example:
		// {"vpon_country":"hk"} sets HK. A missing key or a null or malformed setting throws, is
		// caught, and leaves the location unchanged.
		isCalling[2] = rat.getADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(final Map<String, String> mapADSource) {
				String source = mapADSource.get("ADSOURCE");
				if (source != null
						&& (source.equals("VPON") || source.equals("DOUBLECLICK") ||
						source.equals("ADMOBMED") || source.equals("ADMOB"))) {
					String setting = mapADSource.get("ADSETTING");
					try {
						JSONObject jObj = new JSONObject(setting);
						String strVponCountry = jObj.getString("vpon_country");
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
						if(strVponCountry != null && !strVponCountry.equals(""))
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						else
							VponMeditaionAD.setLocation("TW");
				} catch (Exception ex) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get vpon setting: " + setting);
				}

				}

				// The slot is marked whatever the source was, so an unknown source still lets
				// loading finish.
				isCalled[2] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get ADS fail", ex);
				isCalled[2] = true;
				checkCompleted();
			}
		});
		// crazy ad source
		isCalling[3] = rat.getCarzyADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(final Map<String, String> mapADSource2) {
				mpCrazyAdSource = mapADSource2;
				isCalled[3] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get CrazyADS fail", ex);
				isCalled[3] = true;
				checkCompleted();
			}
		});
		// mega ad photo ( promote photo )
		isCalling[4] = rat.getAdPhotoTaker().getData(new BasicCallBack<AdPhotoListResponse>() {
			@Override
			public void recivedData(final AdPhotoListResponse adListResponse) {
				adPhotoListResponse = adListResponse;
				rat.getADUtil().saveADPhotoList(adPhotoListResponse);
				isCalled[4] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get AdPhotoList fail", ex);
				isCalled[4] = true;
				checkCompleted();
			}
		});

		// The tag nature list is required for the menu; its failure handling matches the category
		// list, ending in an error dialog that finishes the activity when cancelled.
		isCalling[5] = rat.getTagNatureListTaker().getData(new BasicCallBack<TagNatureListResponse>() {
			@Override
			public void recivedData(final TagNatureListResponse returnTagNatureListResponse) {
				tagNatureListResponse = returnTagNatureListResponse;
				isCalled[5] = true;
				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "get TagNatureList fail", ex);
				String strMessage = getResources().getString(R.string.error_unknown);
				if (ex instanceof SocketTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof ConnectException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof UnknownHostException) {
					strMessage = getResources().getString(R.string.error_no_network);
				} else if (ex instanceof java.net.SocketException) { // caused by read on network timeout
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof ConnectTimeoutException){
					strMessage = getResources().getString(R.string.error_network_timeout);
				}else if (ex instanceof HttpHostConnectException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}else if (ex instanceof IllegalStateException){
					strMessage = getResources().getString(R.string.error_server_maintain);
				}

				dismissLoading();
				showError("",strMessage,new DialogInterface.OnCancelListener(){
					@Override public void onCancel(final DialogInterface dialog) {
						finish();
					}
				});
			}
		});

		// bottom ad source
		isCalling[6] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(final Map<String, String> mapAdBottomBannerSource) {
				String source = mapAdBottomBannerSource.get("ADSOURCE");

				if (source != null
						&& (source.equals("VPON") || source.equals("DOUBLECLICK") ||
						source.equals("ADMOBMED") || source.equals("ADMOB"))) {
					String setting = mapAdBottomBannerSource.get("ADSETTING");
					try {
						JSONObject jObj = new JSONObject(setting);
						String strVponCountry = jObj.getString("vpon_country");
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "strVponCountry: " + strVponCountry);
						if(strVponCountry != null && !strVponCountry.equals(""))
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						else
							VponMeditaionAD.setLocation("TW");

					} catch (Exception ex) {
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get vpon setting: " + setting);
					}

				}
				if (ResourceTaker.ISDEBUG)
					Log.d(getClass().getName(), "adBottomBannerMap: " + adBottomBannerMap.get("ADSOURCE") + "/" + adBottomBannerMap.get("ADPARAM"));
				adBottomBannerMap = mapAdBottomBannerSource;
				isCalled[6] = true;
				isCalling[6] = false;
				checkCompleted();

			}

			@Override
			public void onFail(final Exception ex) {
				adBottomBannerMap = null;
				isCalled[6] = true;
				isCalling[6] = false;
				checkCompleted();
			}
		});

		// mega ad source
		isCalling[7] = rat.getMegaADSourceTaker().getData(new BasicCallBack<Map<String, String>>() {
			@Override
			public void recivedData(final Map<String, String> map) {

				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(),"MegaADSource got: " + (map == null ? "null" : map.get("ADSOURCE")+ "//" + map.get("ADPARAM")+ "//" + map.get("ADSETTING")));

				isCalled[7] = true;
				isCalling[7] = false;
				checkCompleted();

				}

			@Override
			public void onFail(Exception ex) {
				isCalled[7] = true;
				isCalling[7] = false;
				checkCompleted();
			}
		});

		// extra feature
		isCalling[8] = rat.getExtraFeaturesTaker().getData(new BasicCallBack<ExtraFeaturesResponse>() {
			@Override
			public void recivedData(final ExtraFeaturesResponse _extraFeaturesResponse) {
				extraFeaturesResponse = _extraFeaturesResponse;

				isCalled[8] = true;
				isCalling[8] = false;

				checkCompleted();
			}

			@Override
			public void onFail(final Exception ex) {
				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get extra features", ex);

				extraFeaturesResponse = null;
				isCalled[8] = true;
				isCalling[8] = false;
				checkCompleted();
			}
		});
	}

	/**
	 * Proceeds only when all nine isCalled flags are set, then posts the whole setup to _Handler:
	 * menu, version check, dialogs, tabs or target section, banner, filter question and crazy ad.
	 */
	@Override
	protected void checkCompleted() {
		if (isCalled[0] &&
				isCalled[1] &&
				isCalled[2] &&
				isCalled[3] &&
				isCalled[4] &&
				isCalled[5] &&
				isCalled[6] &&
				isCalled[7] &&
				isCalled[8]
				) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {

					// Without settings, the menu gets neither the social-connect-login entry nor
					// the instant-reward entry.
					boolean showSCLogin = settingResponse != null && settingResponse.scShareLogin ? true : false;
					boolean showInstantReward = settingResponse != null && settingResponse.showInstantReward ? true : false;
					setupMenu("", catListResponse, tagNatureListResponse, extraFeaturesResponse, showSCLogin, true, showInstantReward);

					// get current version code
					if (settingResponse != null && settingResponse.getReturnStatus() != null && settingResponse.getReturnStatus().equals("OK")) {
						int intCurrentVersionCode;
						try {
							intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionCode;
						} catch (final PackageManager.NameNotFoundException e) {
							intCurrentVersionCode = 0;

						}
						if (settingResponse.code > intCurrentVersionCode) bnShowVersionCheckDialog = true;
					}
					showDialogs();

					// Reads catListResponse.categoryList as set by the success callback and
					// records the first category whose id string equals CATID_SECONDCREATION.
					for (final CategoryBean catBean : catListResponse.categoryList) {
						if (Consts.CATID_SECONDCREATION.equals(catBean.id.toString())) {
							bnHaveSecondCreationCatId = true;
							cbSecondCreation = catBean;
							break;
						}
					}

					// Launch extras take the place of the default tabs: when a target section was
					// passed in, buildPhotoFragment is not called here. A category action is
					// resolved here, and its callback posts goToTargetSection with the category
					// name; a tag or feature action goes there without a name. A category id that
					// matches no top-level category leads to neither path.
					if (openAppWithTargetSectionCB != null && (strExtraAction != null && strExtraId != null)) {
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "extra targetsection cb not empty");
						// A CAT action needs the category name, so it is looked up among top-level
						// categories only; other actions pass a null name.
						if (URLScheme2TargetUtil.TYPE_CAT.equals(strExtraAction)) {
							for (final CategoryBean catbean : catListResponse.categoryList) {
								if (String.valueOf(catbean.id).equals(strExtraId)) {
									openAppWithTargetSectionCB.recivedData(catbean.name);
									break;
								}
							}
						} else openAppWithTargetSectionCB.recivedData(null);
					} else {
						// build photo tabs
						buildPhotoFragment();

					}
					// The banner source is applied after the tabs so it uses the bottom banner map
					// loaded above.
					initBottomBannerAd();

					dismissLoading();
					// The content filter question is asked until answered: each button records
					// that it was answered and the choice, shows a centred long toast with the
					// matching reminder and calls logFlurrySetting. The dialog cannot be
					// cancelled, so one of the two answers is required.
					if (!rat.getUserFilterAlert()) {
						final AlertDialog.Builder ab = new AlertDialog.Builder(_self);
						ab.setMessage(getResources().getString(R.string.filter_msg));
						ab.setPositiveButton(getResources().getString(R.string.filter_msg_yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								rat.setUserFilterAlert(true);
								rat.setUserFilterOn(true);

								LayoutInflater inflater = getLayoutInflater();

								View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

								TextView text = (TextView) layout.findViewById(R.id.text);
								text.setText(getResources().getString(R.string.filter_msg_yes_remind));

								Toast toast = new Toast(_self);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();

								logFlurrySetting();
							}
						});
						ab.setNegativeButton(getResources().getString(R.string.filter_msg_no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								rat.setUserFilterAlert(true);
								rat.setUserFilterOn(false);

								LayoutInflater inflater = getLayoutInflater();

								View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

								TextView text = (TextView) layout.findViewById(R.id.text);
								text.setText(getResources().getString(R.string.filter_msg_no_remind));

								Toast toast = new Toast(_self);
								toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
								toast.setDuration(Toast.LENGTH_LONG);
								toast.setView(layout);
								toast.show();
								logFlurrySetting();
							}
						});
						ab.setCancelable(false);
						ab.show();
					} else logFlurrySetting();

					// bnShownCrazyAd keeps the crazy ad to one showing per activity instance.
					if (!bnShownCrazyAd) {
						initCrazyAd();
						bnShownCrazyAd = true;
					}

					// Clears the first-install mark once setup has run.
					if (rat.isFirstInstall()) {
						rat.setFirstInstall(false);
					}
				}
			});

		}
	}

	/**
	 * Builds the user-setting parameters: Country is HK or TW when stored as such, otherwise INT;
	 * Filter is On or Off. LoginStatus is Both when the app user id equals the social connection
	 * id, Separate when both are set and differ, None when neither login is active, and absent in
	 * the mixed cases.
	 */
	private void logFlurrySetting () {
		// flurry - user setting
		Map<String, String> params = new HashMap<>();
		String currentCountry = rat.getUserCountry();
		if ("HK".equals(currentCountry)) params.put("Country", "HK");
		else if ("TW".equals(currentCountry)) params.put("Country", "TW");
		else params.put("Country", "INT");

		if (rat.getUserFilterOn()) params.put("Filter", "On");
		else params.put("Filter", "Off");

		// user login status
		if (rat.isUserLogined() && socialUtil.isLogin()) {
			String uid = rat.getUserId();
			String conid = socialUtil.getConnectionId();

			if (!TextUtils.isEmpty(uid) && uid.equals(conid)) {
				params.put("LoginStatus", "Both");

			} else if ((!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(conid) && !uid.equals(conid))) {
				params.put("LoginStatus", "Separate");
			}
		} else if (!rat.isUserLogined() && !socialUtil.isLogin()) {
			params.put("LoginStatus", "None");
		}

	}

	/**
	 * Switches the banner to the source and parameter from the bottom banner request, or to
	 * ResourceTaker's default bottom source and parameter when that request failed.
	 */
	void initBottomBannerAd() {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "initBottomBannerAd: " + (adBottomBannerMap == null ? " null" : adBottomBannerMap.get("ADSOURCE") + ":" + adBottomBannerMap.get("ADPARAM")));
		if (adBottomBannerMap != null) adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
		else
			adView.switchADSource(_self, ResourceTaker.MTEL_DEFAULT_BOTTOMADSOURCE, ResourceTaker.MTEL_DEFAULT_BOTTOMADPARAM);

	}

	/**
	 * Posts construction of the home tabs in this order: hot, new, recommend, an optional custom
	 * or second-creation tab, then favourites, giving positions hot 0, new 1, recommend 2, custom
	 * 3 when present, favourites last. Tabs are built only when the home pager has no adapter;
	 * later calls only select a tab and reset the filter.
	 */
	void buildPhotoFragment() {
		_Handler.post(new Runnable() {
			@Override
			public void run() {

				// setup viewPager
				if (ResourceTaker.ISDEBUG) Log.d(TAG, "buildPhotoFragment");

				if (viewPager.getAdapter() == null) {
					viewPager.setAdapter(null);
					tabs.invalidate();
					// The TabsAdapter constructor installs itself as the pager's adapter and page
					// listener, so tabs are added to a live adapter and each addTab notifies it.
					TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);

					Bundle t1 = new Bundle();
					t1.putString(EXTRA_TYPE, "TYPE_HOT");
					t1.putString("EXTRA_CAT", "");
					tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.rating_important),
							ImageListFragment.class, t1,
							R.drawable.rating_important, getResources().getString(R.string.type_hot));

					Bundle t2 = new Bundle();
					t2.putString(EXTRA_TYPE, "TYPE_NEW");
					t2.putString("EXTRA_CAT", "");
					tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_new)).setIcon(R.drawable.rating_good),
							ImageListFragment.class, t2,
							R.drawable.rating_good, getResources().getString(R.string.type_new));


					Bundle t4 = new Bundle();
					t4.putString(EXTRA_TYPE, "TYPE_RECOMMEND");
					t4.putString("EXTRA_CAT", "");
					tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_recommend)).setIcon(R.drawable.rating_important),
							ImageListFragment.class, t4,
							R.drawable.rating_important, getResources().getString(R.string.type_recommend));


					// A custom tab from settings takes priority; its type is TYPE_SECONDCREATION
					// when its id equals CATID_SECONDCREATION, otherwise TYPE_NEW filtered by its
					// category id. Without it, the second-creation category found in
					// checkCompleted supplies the tab.
					if (settingResponse != null && settingResponse.customTabCatBean != null) {
						Bundle t5 = new Bundle();
						if (Consts.CATID_SECONDCREATION.equals(settingResponse.customTabCatBean.id.toString()))
							t5.putString(EXTRA_TYPE, "TYPE_SECONDCREATION");
						else t5.putString(EXTRA_TYPE, "TYPE_NEW");
						t5.putString("EXTRA_CAT", settingResponse.customTabCatBean.id.toString());
						tabAdapter.addTab(actionBar.newTab().setText(settingResponse.customTabCatBean.name).setIcon(R.drawable.rating_favorite),
								ImageListFragment.class, t5,
								R.drawable.rating_favorite, settingResponse.customTabCatBean.name);
					} else if (bnHaveSecondCreationCatId && cbSecondCreation != null) {
						Bundle t5 = new Bundle();
						t5.putString(EXTRA_TYPE, "TYPE_SECONDCREATION");
						t5.putString("EXTRA_CAT", cbSecondCreation.id.toString());
						tabAdapter.addTab(actionBar.newTab().setText(cbSecondCreation.name).setIcon(R.drawable.rating_favorite),
								ImageListFragment.class, t5,
								R.drawable.rating_favorite, cbSecondCreation.name);
					}


					Bundle t3 = new Bundle();
					t3.putString(EXTRA_TYPE, "TYPE_FAV");
					t3.putString("EXTRA_CAT", "");
					tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite),
							ImageListFragment.class, t3,
							R.drawable.rating_favorite, getResources().getString(R.string.type_fav));

					// The strip gets the adapter as click and page listener before being bound to
					// the pager.
					tabs.setOnTabClickListener(tabAdapter);
					tabs.setOnPageChangeListener(tabAdapter);
					tabs.setViewPager(viewPager);
				}

				// Start tab: a push launch opens new (1) and clears the push mark so it applies
				// once, a first install opens hot (0), and otherwise recommend (2) opens.
				if (bnLandFromPush) {
					bnLandFromPush = false;
					viewPager.setCurrentItem(1); // new
					intCurrentViewPagerItem = 1;
				} else if (rat.isFirstInstall()) {
					viewPager.setCurrentItem(0); // hot
					intCurrentViewPagerItem = 0;
				} else {
					viewPager.setCurrentItem(2); // recommend
					intCurrentViewPagerItem = 2;
				}

				// Returns to the home pager and clears the filter, so logFlurry reports homepage
				// events for the chosen tab.
				viewPager.setVisibility(View.VISIBLE);
				viewPager2.setVisibility(View.GONE);
				strCurrentTargetBy = "CAT";
				strCurrentTargetId = "";
				strCurrentTargetName = "";
				strCurrentTargetParentName = "";
				if (intCurrentViewPagerItem == 0) logFlurry("TYPE_HOT");
				else if (intCurrentViewPagerItem == 1) logFlurry("TYPE_NEW");
				else logFlurry("TYPE_RECOMMEND");

			}

		});

	}

	/**
	 * Picks an event name from the page (homepage or filtered by CAT, or by TAG or TAGNATURE) and
	 * the tab type, adding filter parameters only off the homepage and not for recommend. Example:
	 * filtered by TAG with name Cats and empty parent name, TYPE_HOT logs "Load Hot Image List By
	 * Tag" with Tag Name Cats, Tag Nature Name General and Is Load More N.
	 */
	private void logFlurry(final String strTabType) {
		Map<String, String> flurryParam = new HashMap<>();

		if (!isHomePage && !"TYPE_RECOMMEND".equals(strTabType)) {
			if (strCurrentTargetBy.equals("CAT")) {
				// A category filter with an empty name or the id all is reported as category All.
				if (TextUtils.isEmpty(strCurrentTargetName) || "all".equals(strCurrentTargetId)) {
					flurryParam.put("Category Name", "All");
				} else flurryParam.put("Category Name", strCurrentTargetName);
			} else if (strCurrentTargetBy.equals("TAG")) {
				flurryParam.put("Tag Name", strCurrentTargetName);
				if (TextUtils.isEmpty(strCurrentTargetParentName)) flurryParam.put("Tag Nature Name", "General");
				else flurryParam.put("Tag Nature Name", strCurrentTargetParentName);
			} else if (strCurrentTargetBy.equals("TAGNATURE")) {
				flurryParam.put("Tag Name", "All");
				flurryParam.put("Tag Nature Name", strCurrentTargetName);
			}
		}
		flurryParam.put("Is Load More", "N");

		String strTargetEvent = "";
		if (isHomePage) {
			if ("TYPE_HOT".equals(strTabType)) strTargetEvent = "Load Hot Image List on Homepage";
			else if ("TYPE_NEW".equals(strTabType)) strTargetEvent = "Load Latest Image List on Homepage";
			else if ("TYPE_FAV".equals(strTabType)) strTargetEvent = "Load Bookmarked Image List on Homepage";
			else if ("TYPE_RECOMMEND".equals(strTabType))
				strTargetEvent = "Load Recommend Photo List on Homepage";
			else if ("TYPE_SECONDCREATION".equals(strTabType))
				strTargetEvent = "Load SecondCreation Photo List on Homepage";
		} else {
			if (strCurrentTargetBy.equals("CAT")) {
				if ("TYPE_HOT".equals(strTabType))
					strTargetEvent = "Load Hot Image List By Category";
				else if ("TYPE_NEW".equals(strTabType))
					strTargetEvent = "Load Latest Image List By Category";
				else if ("TYPE_FAV".equals(strTabType))
					strTargetEvent = "Load Bookmarked Image List By Category";
				else if ("TYPE_RECOMMEND".equals(strTabType))
					strTargetEvent = "Load Recommend Photo List";
			} else {
				if ("TYPE_HOT".equals(strTabType))
					strTargetEvent = "Load Hot Image List By Tag";
				else if ("TYPE_NEW".equals(strTabType))
					strTargetEvent = "Load Latest Image List By Tag";
				else if ("TYPE_FAV".equals(strTabType))
					strTargetEvent = "Load Bookmarked Image List By Tag";
				else if ("TYPE_RECOMMEND".equals(strTabType))
					strTargetEvent = "Load Recommend Photo List";
			}
		}
		if (ResourceTaker.ISDEBUG) Log.d(TAG, "Flurry log: " + strTargetEvent + "/" + flurryParam);
		FlurryAgent.logEvent(strTargetEvent, flurryParam);
	}

	/**
	 * Reports isHomePage to callers through the interface.
	 */
	@Override
	public boolean isHomePageForFlurry() {
		return isHomePage;
	}

	/**
	 * Entry point for menu picks, run on _Handler. Custom-layout categories, the recaption and
	 * football recaption ids, SCLOGIN, SELFIE, TOP50 and INSTANTREWARD open activities for a
	 * result; every other pick filters the photo tabs through rebuildPhotoFragment.
	 */
	@Override
	public void loadImageList(final String strType, final String strId, final String strTitle, final String strParentTitle) {
		_Handler.post(new Runnable() {

			@Override
			public void run() {

				if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "loadImageList: " + strType + " / " + strId + " / " + strTitle + " / " + strParentTitle);
				// Pops one menu page and closes the drawer before navigating.
				fragmentManager.popBackStack();
				mDrawerLayout.closeDrawers();

				// categories with a custom layout open their own activity
				if (strType.equals("CAT")) {
					if (catListResponse != null && catListResponse.categoryList != null && catListResponse.categoryList.size() > 0) {
						Intent intent;
						// A category whose id matches strId and has a custom layout opens
						// CustomLayoutActivity; otherwise that category's subcategories are
						// checked the same way. A normal layout passes the picked id and a diy
						// layout always passes 21; any other layout value, or no match, falls
						// through to the checks below.
						for (final CategoryBean catbean : catListResponse.categoryList) {
							if (String.valueOf(catbean.id).equals(strId) && catbean.isCustomLayout && catbean.customLayout != null) {
								if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "catbean.customLayout: " + ((catbean.customLayout != null )? catbean.customLayout.customLayout : "null"));
								if ("normal".equals(catbean.customLayout.customLayout)) {
									intent = new Intent(_self, CustomLayoutActivity.class);
									intent.putExtra("EXTRA_CAT", String.valueOf(catbean.id));
									intent.putExtra(EXTRA_NAME, catbean.name);
									intent.putExtra("EXTRA_CUSTOMLAYOUT", catbean.customLayout);
									startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
									return;
								} else if ("diy".equals(catbean.customLayout.customLayout)) {
									intent = new Intent(_self, CustomLayoutActivity.class);
									intent.putExtra("EXTRA_CAT", "21");
									intent.putExtra(EXTRA_NAME, catbean.name);
									intent.putExtra("EXTRA_CUSTOMLAYOUT", catbean.customLayout);
									startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
									return;
								}
							}else if(catbean.subcatList != null && catbean.subcatList.size() >0) {
								for(final SubCategoryBean subcatbean : catbean.subcatList) {
									if (String.valueOf(subcatbean.id).equals(strId) && subcatbean.isCustomLayout && subcatbean.customLayout != null) {
										if ("normal".equals(subcatbean.customLayout.customLayout)) {
											intent = new Intent(_self, CustomLayoutActivity.class);
											intent.putExtra("EXTRA_CAT", String.valueOf(subcatbean.id));
											intent.putExtra(EXTRA_NAME, subcatbean.name);
											intent.putExtra("EXTRA_CUSTOMLAYOUT", subcatbean.customLayout);
											startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
											return;
										} else if ("diy".equals(subcatbean.customLayout.customLayout)) {
											intent = new Intent(_self, CustomLayoutActivity.class);
											intent.putExtra("EXTRA_CAT", "21");
											intent.putExtra(EXTRA_NAME, subcatbean.name);
											intent.putExtra("EXTRA_CUSTOMLAYOUT", subcatbean.customLayout);
											startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
											return;
										}
									}
								}
							}
						}
					}else{
						if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "loadImageList: " + strType + " / catListResponse size 0");
					}
				}

				// Activities opened here can send back a section through onActivityResult, since
				// all use REQUESTCODE_WAITFORGOTOTARGETSECTION.
				if (strType.equals("CAT") && Consts.CATID_RECAPTION.equals(strId)) {
					Intent intent = new Intent(_self, RecaptionActivity.class);
					intent.putExtra("EXTRA_CAT", strId);
					startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
				} else if (strType.equals("CAT") && Consts.CATID_FOOTBALLRECAPTION.equals(strId)) {
					Intent intent = new Intent(_self, FootballRecaptionActivity.class);
					intent.putExtra("EXTRA_CAT", strId);
					startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
				} else if (strType.equals("SCLOGIN")) {
					Intent intent = new Intent(_self, AdPhotoListActivity.class);
					startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
				} else if (strType.equals("SELFIE")) {
					// SELFIE needs loaded extra features; a feature whose id matches strId opens
					// the camera with the feature serialised in the extras, and no match does
					// nothing.
					if (extraFeaturesResponse == null || extraFeaturesResponse.extraFeatures.size() <= 0) return;

					for (ExtraFeatureSelfieBean bean : extraFeaturesResponse.extraFeatures) {
						if (strId != null && strId.equals(String.valueOf(bean.id))) {
							Intent intent = new Intent(_self, CameraTakeActivity.class);

							Bundle extras = new Bundle();
							extras.putSerializable("EXTRA_DATA_EXTRAFEATURE", bean);
							intent.putExtras(extras);
							startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
							return;
						}
					}
				} else if (strType.equals("TOP50")) {
					Intent intent = new Intent(_self, Top50ImageListActivity.class);
					startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
				} else if (strType.equals("INSTANTREWARD")) {
					Intent intent = new Intent(_self, InstantRewardActivity.class);
					startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
				} else rebuildPhotoFragment(strType, strId, strTitle, strParentTitle);

			}
		});
	}

	/**
	 * Sets the green icon and the title, refreshes the banner and leaves homepage mode. A CAT pick
	 * with id all targets the home pager; anything else targets the filtered second pager. Each
	 * side reloads the visible pager in place or tears down the other pager and builds new tabs.
	 */
	private void rebuildPhotoFragment(final String strType, final String strId, final String strTitle, final String strParentTitle) {
		if (actionBar != null) {
			actionBar.setIcon(R.drawable.whatscap_icon_green);
			actionBar.setTitle(strTitle);
		}
		if (adView != null) {
			adView.refresh();
		}
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "viewPager.getAdapter()!=null && isHomePage: " + (viewPager.getAdapter() != null && isHomePage));
		isHomePage = false;
		if ("all".equals(strId) && "CAT".equals(strType)) {
			if (viewPager.getVisibility() == View.VISIBLE) {
				// strType is CAT here, so the CAT branch reloads every image list with catId all,
				// and the filter records id all, which logFlurry reports as category All.
				TabsAdapter taba = (TabsAdapter) viewPager.getAdapter();

				if (strType.equals("TAG")) {
					strCurrentTargetBy = strType;
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(strId, null, null, strTitle, strParentTitle);
				} else if (strType.equals("CAT")) {
					strCurrentTargetBy = strType;
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(null, strId, null, strTitle, strParentTitle);
				} else if (strType.equals("TAGNATURE")) {
					strCurrentTargetBy = strType;
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(null, null, strId, strTitle, strParentTitle);
				}
				// getTabInfo returns null past the end, and the exception that follows is
				// swallowed, so only the analytics log is skipped.
				try {
					TabsAdapter.TabInfo info = taba.getTabInfo(intCurrentViewPagerItem);
					Bundle args = info.args;
					logFlurry(args.getString(EXTRA_TYPE));
				} catch (Exception e) {
				}
				// Tells the adapter its data changed so the pager refreshes its pages.
				taba.notifyDataSetChanged();
			} else {
				// switching from the second pager to the first pager
				viewPager2.setAdapter(null);
				viewPager2.invalidate();
				viewPager2.removeAllViews();

				viewPager2.setVisibility(View.GONE);
				viewPager.setVisibility(View.VISIBLE);
				viewPager.setAdapter(null);
				viewPager.invalidate();
				tabs.invalidate();

				TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager, fragmentManager);
				Bundle t1 = new Bundle();
				t1.putString(EXTRA_TYPE, "TYPE_HOT");
				t1.putString("EXTRA_CAT", "");
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.rating_important),
						ImageListFragment.class, t1, R.drawable.rating_important, getResources().getString(R.string.type_hot));

				Bundle t2 = new Bundle();
				t2.putString(EXTRA_TYPE, "TYPE_NEW");
				t2.putString("EXTRA_CAT", "");
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_new)).setIcon(R.drawable.rating_good),
						ImageListFragment.class, t2, R.drawable.rating_good, getResources().getString(R.string.type_new));

				Bundle t4 = new Bundle();
				t4.putString(EXTRA_TYPE, "TYPE_RECOMMEND");
				t4.putString("EXTRA_CAT", "");
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_recommend)).setIcon(R.drawable.rating_important),
						ImageListFragment.class, t4, R.drawable.rating_important, getResources().getString(R.string.type_recommend));

				if (settingResponse != null && settingResponse.customTabCatBean != null) {
					Bundle t5 = new Bundle();
					if (Consts.CATID_SECONDCREATION.equals(settingResponse.customTabCatBean.id.toString()))
						t5.putString(EXTRA_TYPE, "TYPE_SECONDCREATION");
					else t5.putString(EXTRA_TYPE, "TYPE_NEW");
					t5.putString("EXTRA_CAT", settingResponse.customTabCatBean.id.toString());
					tabAdapter.addTab(actionBar.newTab().setText(settingResponse.customTabCatBean.name).setIcon(R.drawable.rating_favorite),
							ImageListFragment.class, t5,
							R.drawable.rating_favorite, settingResponse.customTabCatBean.name);
				} else if (bnHaveSecondCreationCatId && cbSecondCreation != null) {
					Bundle t5 = new Bundle();
					t5.putString(EXTRA_TYPE, "TYPE_SECONDCREATION");
					t5.putString("EXTRA_CAT", cbSecondCreation.id.toString());
					tabAdapter.addTab(actionBar.newTab().setText(cbSecondCreation.name).setIcon(R.drawable.rating_favorite),
							ImageListFragment.class, t5,
							R.drawable.rating_favorite, cbSecondCreation.name);
				}


				Bundle t3 = new Bundle();
				t3.putString(EXTRA_TYPE, "TYPE_FAV");
				t3.putString("EXTRA_CAT", "");
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite),
						ImageListFragment.class, t3, R.drawable.rating_favorite, getResources().getString(R.string.type_fav));

				tabs.setOnTabClickListener(tabAdapter);
				tabs.setOnPageChangeListener(tabAdapter);
				tabs.setViewPager(viewPager);

				tabAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(2); // go recommend panel
				intCurrentViewPagerItem = 2;

				strCurrentTargetBy = "CAT";
				strCurrentTargetId = "";
				strCurrentTargetName = "";
				strCurrentTargetParentName = "";
				logFlurry("TYPE_RECOMMEND");
			}
		} else {
			if (viewPager2.getVisibility() == View.VISIBLE) {
				// While the second pager is showing, a new pick reloads its fragments in place;
				// any type other than TAG and CAT is treated as TAGNATURE.
				TabsAdapter taba = (TabsAdapter) viewPager2.getAdapter();
				if (strType.equals("TAG")) {
					strCurrentTargetBy = strType;
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(strId, null, null, strTitle, strParentTitle);
				} else if (strType.equals("CAT")) {
					strCurrentTargetBy = strType;
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(null, strId, null, strTitle, strParentTitle);
				} else {
					strCurrentTargetBy = "TAGNATURE";
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
					taba.reload(null, null, strId, strTitle, strParentTitle);
				}
				try {
					TabsAdapter.TabInfo info = taba.getTabInfo(intCurrentViewPagerItem);
					Bundle args = info.args;
					logFlurry(args.getString(EXTRA_TYPE));
				} catch (Exception e) {
				}
				taba.notifyDataSetChanged();
			} else {
				// switching from the first pager to the second pager
				viewPager.setAdapter(null);
				// Detaches the home pager's adapter and views and records the new filter before
				// building the filtered tabs.
				viewPager.invalidate();
				viewPager.removeAllViews();

				viewPager.setVisibility(View.GONE);
				viewPager2.setVisibility(View.VISIBLE);
				if (strType.equals("TAG")) {
					strCurrentTargetBy = "TAG";
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
				} else if (strType.equals("CAT")) {
					strCurrentTargetBy = "CAT";
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
				} else {
					strCurrentTargetBy = "TAGNATURE";
					strCurrentTargetId = strId;
					strCurrentTargetName = strTitle;
					strCurrentTargetParentName = strParentTitle;
				}

				TabsAdapter tabAdapter = new TabsAdapter(_self, viewPager2, fragmentManager);

				// Three tabs are built in the order new (0), hot (1), favourites (2); each bundle
				// carries the id under EXTRA_TAG, EXTRA_CAT or EXTRA_TAGNATUREID plus the title
				// and parent title. Example: TAG 42 titled Cats sets EXTRA_TAG 42 and
				// EXTRA_TITLENAME Cats on all three.
				Bundle t2 = new Bundle();
				t2.putString(EXTRA_TYPE, "TYPE_NEW");
				if (strType.equals("TAG")) {
					t2.putString("EXTRA_TAG", strId);
				} else if (strType.equals("CAT")) {
					t2.putString("EXTRA_CAT", strId);
				} else t2.putString("EXTRA_TAGNATUREID", strId);
				t2.putString("EXTRA_TITLENAME", strCurrentTargetName);
				t2.putString("EXTRA_PARENTTITLENAME", strCurrentTargetParentName);
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_new)).setIcon(R.drawable.rating_good),
						ImageListFragment.class, t2, R.drawable.rating_good, getResources().getString(R.string.type_new));

				Bundle t1 = new Bundle();
				t1.putString(EXTRA_TYPE, "TYPE_HOT");
				if (strType.equals("TAG")) {
					t1.putString("EXTRA_TAG", strId);
				} else if (strType.equals("CAT")) {
					t1.putString("EXTRA_CAT", strId);
				} else t1.putString("EXTRA_TAGNATUREID", strId);
				t1.putString("EXTRA_TITLENAME", strCurrentTargetName);
				t1.putString("EXTRA_PARENTTITLENAME", strCurrentTargetParentName);
				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_hot)).setIcon(R.drawable.rating_important),
						ImageListFragment.class, t1, R.drawable.rating_important, getResources().getString(R.string.type_hot));

				Bundle t3 = new Bundle();
				t3.putString(EXTRA_TYPE, "TYPE_FAV");
				if (strType.equals("TAG")) {
					t3.putString("EXTRA_TAG", strId);
				} else if (strType.equals("CAT")) {
					t3.putString("EXTRA_CAT", strId);
				} else t3.putString("EXTRA_TAGNATUREID", strId);
				t3.putString("EXTRA_TITLENAME", strCurrentTargetName);
				t3.putString("EXTRA_PARENTTITLENAME", strCurrentTargetParentName);

				tabAdapter.addTab(actionBar.newTab().setText(getResources().getString(R.string.type_fav)).setIcon(R.drawable.rating_favorite),
						ImageListFragment.class, t3, R.drawable.rating_favorite, getResources().getString(R.string.type_fav));

				tabs.setOnTabClickListener(tabAdapter);
				tabs.setOnPageChangeListener(tabAdapter);
				tabs.setViewPager(viewPager2);
				// Position 1 is the hot tab in this order, and intCurrentViewPagerItem is set to
				// match.
				viewPager2.setCurrentItem(1); // go hot panel

				intCurrentViewPagerItem = 1;
				logFlurry("TYPE_HOT");
				tabs.notifyDataSetChanged();
			}
		}
	}


	/**
	 * Replaces the menu container with the given fragment using slide animations and pushes the
	 * change on the back stack under strFrom, so menuBackStack and the drawer-close pop can undo
	 * it. With debug logging on, the fragment needs arguments, since the log reads EXTRA_PARENT
	 * from them.
	 */
	@Override
	public void changeMenu(String strFrom, Fragment fragment) {
		if (ResourceTaker.ISDEBUG)
			Log.d(getClass().getName(), "changeMenu from: " + strFrom + "/" + fragment.getArguments().getString("EXTRA_PARENT"));
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.setCustomAnimations (R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
		fragmentTransaction.replace(R.id.fragment_menu_container, fragment);
		fragmentTransaction.addToBackStack(strFrom);
		fragmentTransaction.commit();
	}

	// from fragment factory callback
	@Override
	public void menuBackStack(String strTo) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "menuBackStack to: " + strTo);

		fragmentManager.popBackStack();
	}

	/**
	 * Only the fb type starts a request: it shows loading, fetches the Facebook profile, then logs
	 * in to the social connection. Every result is posted to _Handler, dismisses loading and is
	 * passed to bc, so bc must not be null.
	 */
	@Override
	public void socialConnect(final String type, final BasicCallBack<LinkageStatusResponse> bc) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB get user info form facebook");

		showLoading(getResources().getString(R.string.loading_win_title), getResources().getString(R.string.loading_msg_downloadserver), null);
		bnFromFacebook = false;

		if ("fb".equals(type)) {
			MyInfoTaker taker = new MyInfoTaker(rat, null);
			taker.getData(new BasicCallBack<MyInfoBean>() {
				@Override
				public void recivedData(final MyInfoBean infoBean) {
					if (infoBean != null) {
						if (ResourceTaker.ISDEBUG)
							Log.d(getClass().getName(), "FB login to whatscap social connect");

						// Sends the Facebook id, the active session's token, the profile fields
						// and the stored country; an active session is required here.
						socialUtil.login(type, infoBean.strId, Session.getActiveSession().getAccessToken(), infoBean.strName, infoBean.strEMail, null, infoBean.strImageURL,
								infoBean.strGender, rat.getUserCountry(),
								new BasicCallBack<LinkageStatusResponse>() {
									@Override
									public void recivedData(
											final LinkageStatusResponse response) {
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
												// Failures also show an error dialog whose cancel
												// does nothing, after bc.onFail has run.
												String strMessage = getResources().getString(R.string.error_unknown);
												if (ex instanceof SocketTimeoutException){
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if (ex instanceof UnknownHostException) {
													strMessage = getResources().getString(R.string.error_no_network);
												} else if (ex instanceof java.net.SocketException) { // caused by read on network timeout
													strMessage = getResources().getString(R.string.error_network_timeout);
												}else if (ex instanceof HttpHostConnectException){
													strMessage = getResources().getString(R.string.error_server_maintain);
												}else if (ex instanceof IllegalStateException){
													strMessage = getResources().getString(R.string.error_server_maintain);
												}

												showError("",strMessage,new DialogInterface.OnCancelListener(){
													@Override public void onCancel(final DialogInterface dialog) {
													}
												});
											}
										});

									}
								});
					} else {
						// A missing profile is treated as a failure, so bc.onFail runs and the
						// unknown-error message is shown.
						onFail(new Exception("no profile data"));
					}
				}

				// show error
				@Override
				public void onFail(final Exception ex) {
					if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "fail to get fb my info", ex);
					_Handler.post(new Runnable() {
						@Override
						public void run() {
							dismissLoading();
							bc.onFail(ex);
							String strMessage = getResources().getString(R.string.error_unknown);
							if (ex instanceof SocketTimeoutException){
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if (ex instanceof UnknownHostException) {
								strMessage = getResources().getString(R.string.error_no_network);
							} else if (ex instanceof java.net.SocketException) { // caused by read on network timeout
								strMessage = getResources().getString(R.string.error_network_timeout);
							}else if (ex instanceof HttpHostConnectException){
								strMessage = getResources().getString(R.string.error_server_maintain);
							}else if (ex instanceof IllegalStateException){
								strMessage = getResources().getString(R.string.error_server_maintain);
							}

							showError("",strMessage,new DialogInterface.OnCancelListener(){
								@Override public void onCancel(final DialogInterface dialog) {
								}
							});
						}
					});

				}
			});
		}
	}

	// share to fb if logged in, otherwise log in first
	@Override
	public void publishSCADPhoto(String type, final AdPhotoBean photoBean,
			final BasicCallBack<LinkageStatusResponse> bc) {
		// With no open session, the user is asked before logging in when there is a photo to
		// share; without a photo the session is opened straight away.
		if ("fb".equals(type)) {
			if (Session.getActiveSession() == null ||
					!Session.getActiveSession().isOpened() ||
					Session.getActiveSession().isClosed()) {
				// FB login
				if(photoBean != null){
		    		AlertDialog.Builder ab = new AlertDialog.Builder(_self);
		    		ab.setMessage(getResources().getString(R.string.fb_login_msg));
		    		ab.setPositiveButton( getResources().getString(R.string.fb_login_join) , new DialogInterface.OnClickListener() {
		    	           public void onClick(DialogInterface dialog, int id) {
		    	        	   Session session = Session.getActiveSession();
		    	                SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
		    	                // A missing, opened or closed session is replaced through
		    	                // openActiveSession with the login screen allowed; a session that
		    	                // exists but is not opened is opened for read with the read
		    	                // permissions. Either way the callback carries photoBean and bc
		    	                // into onSessionStateChange.
		    	                if (session == null || session.isOpened() || session.isClosed() ) {
		    	                    if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openActiveSession with callback");}
		    	                    Session.openActiveSession(_self, true, statusCallback);
		    	                } else {
		    	                    if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openForRead");}
		    	                    Session.OpenRequest op = new Session.OpenRequest( _self ).setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
		    	                    op.setCallback(statusCallback);
		    	                    session.openForRead(op);
		    	                }
		    	        	   dialog.dismiss();
		    	           }
		    	       });
		    			ab.setNegativeButton( getResources().getString(R.string.fb_login_cancel) , new DialogInterface.OnClickListener() {
		        	           public void onClick(DialogInterface dialog, int id) {
		        	        	   dialog.dismiss();
		    	        	   }
		    	           });
		    			ab.show();
				}else{
			   	    Session session = Session.getActiveSession();
			        SessionStatusCallback statusCallback = new SessionStatusCallback(photoBean, bc);
			        if (session == null || session.isOpened() || session.isClosed() ) {
			            if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openActiveSession with callback");}
			            Session.openActiveSession(_self, true, statusCallback);
			        } else {
			            if (ResourceTaker.ISDEBUG) {Log.d(getClass().getName(), "FB openForRead");}
			            Session.OpenRequest op = new Session.OpenRequest( _self ).setPermissions(ResourceTaker.FACEBOOKAPP_READ_PERMISSION).setDefaultAudience(SessionDefaultAudience.EVERYONE);
			            op.setCallback(statusCallback);
			            session.openForRead(op);
			        }
				}
			} else {
				// Open session with publish permissions: share directly if the social connection
				// is logged in, otherwise connect first; with a null bc the connection result
				// shares on OK and logs out otherwise. Without publish permissions, request them.
				if (canPublish()) {
					if (socialUtil.isLogin()) {
						if(photoBean != null)
							publishSCADPhoto(photoBean);
					} else
						if (bc == null) {
							socialConnect(type, new BasicCallBack<LinkageStatusResponse>() {
								@Override
								public void recivedData(LinkageStatusResponse response) {
									if ("OK".equals(response.getReturnStatus())) {
										if(photoBean != null)
											publishSCADPhoto(photoBean);
									} else logout();
								}
	
								@Override
								public void onFail(Exception ex) {
									logout();
								}
							});
						} else
						socialConnect(type, bc);
				} else {
					// ask for publish permissions
					requestNewPermissions(photoBean, bc);
				}
			}
		}
	}

	/**
	 * Shares the ad photo through the social connection using its connection id; success shows a
	 * toast and failure is ignored. With no connection id it connects first and calls itself again
	 * on an OK status, while any other status or a failure logs out.
	 */
	private void publishSCADPhoto(final AdPhotoBean photoBean) {
		SocialUtil socialUtil = rat.getSocialUtil();
		String strConnectionId = socialUtil.getConnectionId();

		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB strConnectionId: " + strConnectionId);
		if (!TextUtils.isEmpty(strConnectionId)) {
			socialUtil.shareSocialConnectADPhoto(photoBean, strConnectionId, null,
					new BasicCallBack<ShareResponse>() {
						@Override
						public void recivedData(final ShareResponse response) {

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
						public void onFail(final Exception ex) {
							_Handler.post(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					});

		} else {
			socialConnect("fb", new BasicCallBack<LinkageStatusResponse>() {
				@Override
				public void recivedData(LinkageStatusResponse response) {
					if ("OK".equals(response.getReturnStatus())) {
						if(photoBean != null)
							publishSCADPhoto(photoBean);
					} else logout();
				}

				@Override
				public void onFail(Exception ex) {
					logout();
				}
			});
		}
	}

	/**
	 * Passes every session state change to onSessionStateChange with the photo and callback it was
	 * built with; the no-argument form passes nulls.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		private AdPhotoBean photoBean = null;
		private BasicCallBack<LinkageStatusResponse> bc;

		private SessionStatusCallback() {}

		private SessionStatusCallback(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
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
	 * Acts only on an open session. With publish permissions it continues the share through
	 * publishSCADPhoto; otherwise it requests them, but only while neither permission flag is set,
	 * which logout resets. A session in any other state does nothing here.
	 */
	@Override
	public void onSessionStateChange(final Session session, final SessionState state, final Exception exception, final AdPhotoBean adPhoto, final BasicCallBack<LinkageStatusResponse> bc) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange state.isOpened() : "
				+ state.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isOpened() : "
				+ session.isOpened());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange session.isClosed() : "
				+ session.isClosed());
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange adPhoto : "
				+ (adPhoto == null ? "null" : "not null"));
		if (session != null &&
			session.isOpened()
			) {
			if (canPublish()) {
				publishSCADPhoto("fb", adPhoto, bc);
	        } else if(!requestingFBPermission && !requestedFBPermission) {
	        	requestingFBPermission = true;
	        	if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB onSessionStateChange --> requestingFBPermission");
	            requestNewPermissions(adPhoto, bc);
	        }
        
		}

	}

	/**
	 * Continues the share after a publish-permission request; the called flag makes every call
	 * after the first return at once.
	 */
	private class NewPermissionsCallBack implements Session.StatusCallback{
			private AdPhotoBean photoBean;
			private BasicCallBack<LinkageStatusResponse> bc;
			private boolean called=false  ; 
			private NewPermissionsCallBack() {}
			private NewPermissionsCallBack(AdPhotoBean photoBean) {
				this(photoBean, null);
			}

			private NewPermissionsCallBack(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
				this();
				this.photoBean = photoBean;
				this.bc = bc;
			}

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (called == true) return;
				called = true;
				if(session != null){
					List<String> permissions = session.getPermissions();
	    			boolean allowPermission = checkPermissionGrant(permissions);
	    			if(ResourceTaker.ISDEBUG)Log.d(getClass().getName(), "FB NewPermissionsCallBack allowPermission: " + allowPermission);
	    			// Continues only with no error, an open session, every publish permission
	    			// granted and no grant recorded before; it then records the grant, supplies a
	    			// default callback that shares on OK and logs out otherwise, and connects the
	    			// social account.
	    			if (exception == null && session != null && session.isOpened() && allowPermission) {
	    				if(!requestedFBPermission){
	    					requestedFBPermission = allowPermission;
							if(bc == null){
		    					bc = new BasicCallBack<LinkageStatusResponse>(){
			    	                 	
			                    @Override
			                    public void recivedData(LinkageStatusResponse response) {
			                  	  if ("OK".equals(response.getReturnStatus())) {
			                  		  if(photoBean != null){
									      publishSCADPhoto(photoBean);}
			                  	  } else logout();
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



	/**
	 * Requests publish permissions only on an open session, using REAUTH_ACTIVITY_CODE so
	 * onActivityResult marks the result as coming from Facebook; NewPermissionsCallBack continues
	 * the flow. An UnsupportedOperationException from the session is logged and the request is
	 * dropped.
	 */
	@Override
	public void requestNewPermissions(AdPhotoBean photoBean, BasicCallBack<LinkageStatusResponse> bc) {
        Session session = Session.getActiveSession();
        if (ResourceTaker.ISDEBUG) Log.d(this.getClass().getName(), "FB requestNewPermissions: photoBean is "
            + (photoBean == null ? "null" : "not null") +" going to call? "
            + (session != null && session.isOpened() && !session.isClosed()));
        if (session != null && session.isOpened() && !session.isClosed() ) {
            try {
                Session.StatusCallback newPermissionCallBack = new NewPermissionsCallBack(photoBean, bc);
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(_self, ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION)
                        .setDefaultAudience(SessionDefaultAudience.EVERYONE)
                        .setCallback(newPermissionCallBack)
                        .setRequestCode(SocialUtil.REAUTH_ACTIVITY_CODE);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } catch (UnsupportedOperationException e) {
            	if (ResourceTaker.ISDEBUG)Log.d(this.getClass().getName(), "FB requestNewPermissions fail: " + e.toString(), e);
            }
        }
    }
	
	/**
	 * True only for an open session that holds every required publish permission.
	 */
	@Override
	public boolean canPublish() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			return checkPermissionGrant(permissions);
		}
		return false;
	}

	/**
	 * True when every name in FACEBOOKAPP_PUBLISH_PERMISSION_LIST is in permissions, which must
	 * not be null; extra granted names do not matter and an empty required list gives true.
	 * Example: required [a, b] and granted [a] gives false.
	 */
	@Override
	public boolean checkPermissionGrant(final List<String> permissions) {
		boolean allowPermission = true;
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "FB PermissionGrant: " + permissions );
		for (String p : ResourceTaker.FACEBOOKAPP_PUBLISH_PERMISSION_LIST) {
			if (!permissions.contains(p)) {
				allowPermission = false;
				break;
			}
		}
		return allowPermission;
	}
	
	/**
	 * Closes the session and clears its token if it is not closed, removes the active session,
	 * clears the three permission and connect flags and logs out of the social connection.
	 */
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

	/**
	 * CAT searches each category and then its subcategories for the id and loads it titled with
	 * the name found there, ignoring name; no match does nothing. TAG loads with name as the
	 * title, which is null for launch extras. EXTRAFEATURE opens the camera only for a matching
	 * selfie feature. Any other type, including null, goes to the version check.
	 */
	@Override
	public void goToTargetSection(final String strType, final String strId, final String name) {
		if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "goToTargetSection: " + strType + "/" + strId);

		if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_CAT)) {
			if (catListResponse == null || catListResponse.categoryList == null || catListResponse.categoryList.size() <= 0) return;

			for (final CategoryBean catbean : catListResponse.categoryList) {
				if (("" + catbean.id).equals(strId)) {
					String strTitle = catbean.name;
					loadImageList("CAT", strId, strTitle, "");
					return;
				} else {
					if(catbean.subcatList != null && catbean.subcatList.size() > 0){
						for(final SubCategoryBean subcatbean : catbean.subcatList){
							if (("" + subcatbean.id).equals(strId)){
								String strTitle = subcatbean.name;
								loadImageList("CAT", strId, strTitle, "");
								return;
							}
						}
					}
				}
			}
		} else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_TAG)) {
			String strTitle = name;
			loadImageList("TAG", strId, strTitle, "");
		} else if (strType != null && strType.equals(URLScheme2TargetUtil.TYPE_EXTRAFEATURE)) {
			// Needs a loaded extra features list; the selfie bean is serialised into the extras
			// for CameraTakeActivity.
			if (extraFeaturesResponse == null || extraFeaturesResponse.extraFeatures.size() <= 0) return;

			for (ExtraFeatureSelfieBean bean : extraFeaturesResponse.extraFeatures) {
				if (String.valueOf(bean.id).equals(strId)) {
					if (bean.type.equals("selfie")) {
						Intent intent = new Intent(_self, CameraTakeActivity.class);

						Bundle extras = new Bundle();
						extras.putSerializable("EXTRA_DATA_EXTRAFEATURE", bean);
						intent.putExtras(extras);
						startActivityForResult(intent, Consts.REQUESTCODE_WAITFORGOTOTARGETSECTION);
						return;
					} else if (bean.type.equals("cat")) {

					}
				}
			}
			return;
		} else
			checkVersionUpdate(settingResponse);
	}

	private void publishFeedDialogBackground() {
		Session session = Session.getActiveSession();
		if (session != null) {
			Bundle postParams = new Bundle();
			postParams.putString("name", "4444Facebook SDK for Android TEST");
			postParams.putString("caption", "444TEST APP Link.");
			postParams.putString("description", "444 The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
			postParams.putString("link", "https://fb.me/000000000000000");

			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					try {
						JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
						String postId = null;
						try {
							postId = graphResponse.getString("id");
						} catch (JSONException e) {
							if (ResourceTaker.ISDEBUG) Log.i(getClass().getName(), "JSON error " + e.getMessage());
						}
						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(_self.getApplicationContext(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(_self.getApplicationContext(), postId, Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
					}
				}
			};

			try {
				Request request = Request.newUploadPhotoRequest(session, new File(""), callback);
				Bundle params = request.getParameters();
				params.putString("message", "Your Caption Here");
				request.setParameters(params);
				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pager adapter over a list of TabInfo; FragmentStatePagerAdapter creates each fragment on
	 * demand from its tab's class and arguments. It is also the pager's page listener for
	 * analytics and list refreshes, and the tab strip's click listener for scroll-to-top.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener, PagerSlidingTabStrip.OnTabClickListener {

		/**
		 * Kept to reach every fragment the manager holds in onPageSelected and reload.
		 */
		FragmentManager fm;
		private final Context mContext;
		private final ActionBar mActionBar;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<>();

		/**
		 * args is the bundle handed to the fragment and is read back for EXTRA_TYPE when a page is
		 * selected or a reload is logged.
		 */
		final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;
			private final int res_icon;
			private final String title;

			TabInfo(final Class<?> _class, final Bundle _args, final int _res, final String _title) {
				clss = _class;
				args = _args;
				res_icon = _res;
				title = _title;
			}
		}

		/**
		 * Installing itself as the adapter here means a new adapter replaces whatever the pager
		 * had, so tabs must be added afterwards.
		 */
		public TabsAdapter(_AbstractActionBarActivity activity, ViewPager pager, FragmentManager fragmentManager) {
			super(fragmentManager);
			fm = fragmentManager;
			mContext = activity;
			mActionBar = activity.getSupportActionBar();
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);

		}

		/**
		 * The action bar tab only carries a tag pointing at the TabInfo, so onTabSelected can find
		 * the position by identity; each add notifies the pager.
		 */
		public void addTab(final ActionBar.Tab tab, final Class<?> clss, final Bundle args, final int icon_res, final String title) {
			TabInfo info = new TabInfo(clss, args, icon_res, title);
			tab.setTag(info);
			tab.setTabListener(this);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		public void setCat(final String strCat) {

		}

		@Override
		public void onPageScrollStateChanged(final int position) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrollStateChanged: " + position);
		}

		/**
		 * While scrolling, every registered image list fragment except the one at the scrolled
		 * position refreshes its data set; exceptions are swallowed so scrolling continues.
		 */
		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageScrolled: " + position);
			try {
				for (int i = 0; i < registeredFragments.size(); i++) {
					Fragment f = registeredFragments.get(registeredFragments.keyAt(i));
					if (f instanceof _InterfaceImageListFragment) {
						if (position != registeredFragments.keyAt(i)) ((_InterfaceImageListFragment) f).dataSetUpdate();
					}
				}
			}catch (Exception ex) {}
		}

		/**
		 * Records the position in the static current item, logs the tab's type, asks every image
		 * list fragment in the fragment manager to refresh its data set, and refreshes the banner
		 * except on the first selection after launch.
		 */
		@Override
		public void onPageSelected(final int position) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageSelected: " + position);

			intCurrentViewPagerItem = position;
			TabInfo info = mTabs.get(position);
			Bundle args = info.args;
			logFlurry(args.getString(EXTRA_TYPE));
			List<Fragment> flist = fm.getFragments();
			if (flist != null) {
				for (Fragment f : flist) {
					if (f instanceof _InterfaceImageListFragment) {
						((_InterfaceImageListFragment) f).dataSetUpdate();
					}
				}
			}
			// the ad is not refreshed on the first page selection after launch
			if (adView != null) {
				if (!bnFirstLaunchApp_Snap) {
					if (ResourceTaker.ISDEBUG) Log.d(TAG, "onPageSelected refresh ad");
					adView.refresh();
				}
				bnFirstLaunchApp_Snap = false;
			}
		}

		@Override
		public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction transaction) {}

		@Override
		public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction transaction) {
			// Matches the tab's tag against the TabInfo objects by identity and moves the pager to
			// that position.
			Object tag = tab.getTag();
			for (int i = 0; i < mTabs.size(); i++) {
				if (mTabs.get(i) == tag)
					mViewPager.setCurrentItem(i);

			}

		}

		@Override
		public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction transaction) {}

		/**
		 * Creates a fresh fragment of the tab's class with the tab's bundle as arguments.
		 */
		@Override
		public Fragment getItem(final int position) {
			Fragment fragment = null;
				TabInfo info = mTabs.get(position);
				if (ResourceTaker.ISDEBUG) Log.d(TAG, "getItem: " + info.args.getString("EXTRA_TYPE") + "/" + info.args.getString("EXTRA_CAT"));
				fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
			return fragment;
		}

		/**
		 * Records each created or restored fragment by position in the activity's shared map.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "instantiateItem: " + position);
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}

		/**
		 * Drops the fragment from the map before the base class removes it.
		 */
		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "destroyItem: " + position);

			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}

		@SuppressWarnings("unused")
		public Fragment getRegisteredFragment(final int position) {
			return registeredFragments.get(position);
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			TabInfo info = mTabs.get(position);
			return info.title;
		}

		/**
		 * Returns null instead of throwing for a position outside the tab list.
		 */
		public TabInfo getTabInfo(final int position) {
			TabInfo info = null;
			try {
				info = mTabs.get(position);
			} catch (Exception e) {
			}
			return info;
		}

		/**
		 * Reaches fragments through the fragment manager rather than registeredFragments, so every
		 * attached image list fragment gets the new filter whichever pager holds it.
		 */
		public void reload(final String tagId, final String catId, final String tagNatureId, final String title, final String parentTitle) {

			for (int position = 0; position < getCount(); position++) {
			}

			// reload every image list fragment held by the fragment manager
			List<Fragment> flist = fm.getFragments();

			for (Fragment f : flist) {
					if (f instanceof _InterfaceImageListFragment) {
						((_InterfaceImageListFragment) f).reloadFromActivity(tagId, catId, tagNatureId, title, parentTitle);
					}
			}

		}

		/**
		 * Tapping the tab that is already current scrolls its list back to the top; taps on other
		 * tabs are left to the strip's paging.
		 */
		@Override
		public void onTabClick(final int position) {
			if (ResourceTaker.ISDEBUG) Log.d(TAG, "onTabClick: " + position + "/ intCurrentViewPagerItem: " + intCurrentViewPagerItem);
			// clicking the current tab scrolls its list to the top
			if (intCurrentViewPagerItem == position) {
				Fragment f = registeredFragments.get(intCurrentViewPagerItem);
				if( f instanceof _InterfaceImageListFragment)
					((_InterfaceImageListFragment)f).scrollToTop();
			}

		}
	}

	/**
	 * Opens the comment dialog for one photo, passing its id as EXTRA_PHOTOID.
	 */
	@Override
	public void showCommentDialog(long photoId) {
		CommentDialog dialog = new CommentDialog();
		Bundle args = new Bundle();
		args.putLong("EXTRA_PHOTOID", photoId);
		dialog.setArguments(args);
		dialog.show(fragmentManager, "CommentDialog");
	}


	@Override public void onLoading(String strType) {
	}

	/**
	 * After the recommend list finishes loading, shows the camera button once for the first extra
	 * feature whose id is below 5; tapping it opens that feature through goToTargetSection.
	 */
	@Override public void onComplete(String strType) {
		if(("TYPE_RECOMMEND".equals(strType)) && !bnFirstShowCameraButton && extraFeaturesResponse != null && extraFeaturesResponse.extraFeatures != null && extraFeaturesResponse.extraFeatures.size() > 0) {
			ExtraFeatureSelfieBean targetSelfie = null;

			for (ExtraFeatureSelfieBean bean : extraFeaturesResponse.extraFeatures) {
				if (bean.id < 5) {
					targetSelfie = bean;
					break;
				}
			}

			if (targetSelfie != null) {
				bnFirstShowCameraButton = true;
				final String selfieId = Long.toString(targetSelfie.id);

				llCamera.setVisibility(View.VISIBLE);

				btnCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToTargetSection(URLScheme2TargetUtil.TYPE_EXTRAFEATURE, selfieId,"");
						llCamera.setVisibility(View.GONE);
					}
				});

				// After 4000 ms the button fades over 2000 ms; clicks are removed as the fade
				// starts and the view is hidden when it ends, about six seconds after it appeared.
				_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation ani = new AlphaAnimation(1, 0); // fade
						ani.setDuration(2000);
						ani.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								btnCamera.setOnClickListener(null);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								llCamera.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						llCamera.startAnimation(ani);
					}
				}, 4000);
			}
		}

	}

	/**
	 * True until the first onPageSelected, which skips the banner refresh and clears it.
	 */
	private boolean bnFirstLaunchApp_Snap = true;

	// show the camera button when the app comes back to the foreground
	_AbstractMenuActivity.HandleAppResumeCallBack appResumeCallBack = new _AbstractMenuActivity.HandleAppResumeCallBack() {
		@Override
		public void onResume() {
			if (ResourceTaker.ISDEBUG)
				Log.d(getClass().getName(), "HandleAppResumeCallBack onResume");

			if (extraFeaturesResponse == null || extraFeaturesResponse.extraFeatures == null || extraFeaturesResponse.extraFeatures.size() <= 0 || bnCameraButtonIsShowing) return;

			ExtraFeatureSelfieBean targetSelfie = null;
			for (ExtraFeatureSelfieBean bean : extraFeaturesResponse.extraFeatures) {
				if (bean.id < 5) {
					targetSelfie = bean;
					break;
				}
			}

			if (targetSelfie != null) {
				bnCameraButtonIsShowing = true;

				final String selfieId = Long.toString(targetSelfie.id);

				llCamera.setVisibility(View.VISIBLE);

				btnCamera.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToTargetSection(URLScheme2TargetUtil.TYPE_EXTRAFEATURE, selfieId,"");
						llCamera.setVisibility(View.GONE);
					}
				});

				_Handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AlphaAnimation ani = new AlphaAnimation(1, 0); // fade
						ani.setDuration(2000);
						ani.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
								btnCamera.setOnClickListener(null);
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								llCamera.setVisibility(View.GONE);
								// Clearing the flag at the end of the fade lets the next resume
								// show the button again.
								bnCameraButtonIsShowing = false;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						llCamera.startAnimation(ani);
					}
				}, 4000);
			}
		}
	};


	/**
	 * Found in buildLayout; the onComplete handler and the app-resume callback assume buildLayout
	 * has run.
	 */
	View llCamera;
	View btnCamera;


	/**
	 * Through showDialogs, which shows the version dialog when settingResponse names a newer version.
	 */
	private void checkVersionUpdate(SettingResponse settingResponse) {
		bnShowVersionCheckDialog = true;
		showDialogs();
	}

	/**
	 * Shows at most one dialog per call, rating before version, on _Handler; every rating button
	 * calls showDialogs again so a pending version dialog follows.
	 */
	private void showDialogs() {

		_Handler.post(new Runnable() {
			public void run() {
				if (bnShowRatingDialog) {
					bnShowRatingDialog = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(_self);
					builder.setMessage(getResources().getString(R.string.rating_message))
							.setTitle(getResources().getString(R.string.rating_title))
							.setCancelable(false)
							.setPositiveButton(getResources().getString(R.string.rating_gotoappstore), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									rat.setUserRated(true);
									// Marks the user as rated and opens the store listing for the
									// app before chaining to the next dialog.
									Uri marketUri = Uri.parse("market://details?id=com.garnedex.whatscap2");
									Intent marketIntent = new Intent(android.content.Intent.ACTION_VIEW, marketUri);
									startActivity(marketIntent);
									showDialogs();
								}
							}).setNeutralButton(getResources().getString(R.string.rating_remind), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {

							Calendar clTime = Calendar.getInstance();
							clTime.set(Calendar.HOUR_OF_DAY, 0);
							clTime.set(Calendar.MINUTE, 0);
							clTime.set(Calendar.SECOND, 0);
							clTime.set(Calendar.MILLISECOND, 0);
							// Stores the current time as the last rating request, then closes and
							// chains.
							rat.setLastAskForRating(Calendar.getInstance());
							dialog.cancel();
							showDialogs();
						}
					}).setNegativeButton(getResources().getString(R.string.rating_no), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							// Records the refusal so rat stops offering the rating dialog, then
							// closes and chains.
							rat.setUserDeclined(true);
							dialog.cancel();
							showDialogs();
						}
					});
					builder.show();
				} else if (bnShowVersionCheckDialog) {
					bnShowVersionCheckDialog = false;
					// The codes are compared again here, since the flag can be armed without a
					// check, as checkVersionUpdate does.
					if (settingResponse != null && settingResponse.getReturnStatus() != null && settingResponse.getReturnStatus().equals("OK")) {
						int intCurrentVersionCode;
						try {
							intCurrentVersionCode = _self.getPackageManager().getPackageInfo(_self.getPackageName(), 0).versionCode;
						} catch (final PackageManager.NameNotFoundException e) {
							intCurrentVersionCode = 0;
						}
						if (settingResponse.code > intCurrentVersionCode) {

							// Re-arms the flag, so each later showDialogs call, such as one
							// chained from a rating button, shows the version dialog again.
							bnShowVersionCheckDialog = true;

							final String strUpdateUrl = settingResponse.url;
							final int intMinVersionCode = settingResponse.minworkedversioncode;
							final int currentVersionCode = intCurrentVersionCode;
							final String strMessage;
							// Below the minimum working version the update-or-exit message is
							// shown, otherwise the plain update message. Example: server 12,
							// minimum 11, installed 10 uses the update-or-exit text; minimum 9
							// uses the update text.
							if (intMinVersionCode > intCurrentVersionCode) {
								strMessage = settingResponse.updateorexitmsg;
							} else {
								strMessage = settingResponse.updatemsg;
							}
							AlertDialog.Builder dialog = new AlertDialog.Builder(_self);
							dialog.setMessage(strMessage);
							dialog.setCancelable(false);
							if (ResourceTaker.ISDEBUG) Log.d(getClass().getName(), "intMinVersionCode: " + intMinVersionCode);
							// Update now opens the server's update URL and finishes the activity.
							dialog.setPositiveButton(getResources().getString(R.string.update_now), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUpdateUrl));
									startActivity(intent);
									finish();
								}
							});
							// Later is offered only when the installed code is above the minimum;
							// at or below it the only other choice ends the process. Example:
							// installed 10 and minimum 10 shows the update message but only Leave.
							if (currentVersionCode > intMinVersionCode) {
								dialog.setNegativeButton(getResources().getString(R.string.update_later), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
									}
								});
							} else {
								dialog.setNegativeButton(getResources().getString(R.string.leave), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										System.exit(0);
									}
								});
							}
							dialog.show();
						}
					}
				}
			}
		});

	}

}
