/*
 * Activity screen that shows a centered custom title in the action bar, hosts an image-list
 * fragment set up for creation, and manages a bottom banner ad. onCreate inflates the layout and
 * adds the fragment, then initData asks the bottom-banner source taker for ad settings. Its
 * callback stores the settings, marks the request finished and calls checkCompleted, which posts
 * initBottomBannerAd to _Handler so the ad view switches to the chosen source. The lifecycle
 * overrides forward start, resume, pause, stop and destroy to the ad view.
 */
package com.garnedex.whatscap2;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.AD.VponMeditaionAD;
import com.evnevo.AndroidApp.BasicCallBack;
import com.evnevo.AndroidApp._AbstractResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PickViewCreationActivity extends _AbstractMenuActivity {

	public ActionBar actionBar;
	LayoutInflater inflater;

	ADView adView;
	FrameLayout fmLayout;

	/**
	 * isCalling holds the value returned by getData and is cleared when either callback runs;
	 * isCalled turns true when either callback runs and gates checkCompleted.
	 */
	boolean[] isCalling = { false };
	boolean[] isCalled = { false };

	/**
	 * The callback replaces this map with the received one, or sets it to null on failure, which
	 * makes initBottomBannerAd do nothing.
	 */
	Map<String, String> adBottomBannerMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		buildLayout();
		initData();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (adView != null)
			adView.startAD();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_AbstractResourceTaker.ISDEBUG)
			Log.d(this.getClass().getName(), "onResume");
		if (adView != null)
			adView.resumeAD();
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
		// After the ad stops, the ad taker frees its memory; onDestroy repeats this.
		rat.getADTaker().freeMemory();
		super.onStop();
	}

	public void onDestroy() {
		if (adView != null)
			adView.destroy();
		rat.getADTaker().freeMemory();
		super.onDestroy();
	}

	/**
	 * Respond menu item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool = true;

		// When the home button is pressed, close this activity
		if (item.getItemId() == android.R.id.home) {
			// The action bar's home button closes this screen instead of going through the parent
			// menu handling.
			finish();

		}
		else {
			bool = super.onOptionsItemSelected(item);

		}
		return bool;
	}

	@Override
	protected void buildLayout() {
		setContentView(R.layout.activity_top50imagelist);

		if (actionBar == null)
			;

		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

		View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER);

		((TextView) vwCustom.findViewById(R.id.txtTitle))
				.setText(getResources().getString(R.string.strViewCreation));

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setCustomView(vwCustom, params);
		actionBar.show();

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.transparent_icon);

		fmLayout = (FrameLayout) findViewById(R.id.content_frame);

		adView = (ADView) findViewById(R.id.adView);

		// adView is set here, before any lifecycle call that uses it; those calls still check it
		// for null.
		adView.setADTaker(rat.getADTaker());
		
		// When the activity is recreated and a fragment already fills the content frame, no second
		// fragment is added.
		if (fragmentManager.findFragmentById(R.id.content_frame) != null) {
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		PickRecaptionImageListFragment fragment = new PickRecaptionImageListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_TYPE", "TYPE_CREATION");
		// If the intent has no photo id, the fragment receives -1.
		bundle.putLong("EXTRA_PHOTOID", getIntent()
				.getLongExtra("EXTRA_PHOTOID", -1));
		fragment.setArguments(bundle);
		fragmentTransaction.add(R.id.content_frame, fragment);
		fragmentTransaction.commit();

	}

	@Override
	protected void initData() {
		// The settings may arrive later through the callback, so only the return value is kept
		// here.
		isCalling[0] = rat.getBottomBannerADSourceTaker().getData(
				new BasicCallBack<Map<String, String>>() {

					@Override
					public void recivedData(Map<String, String> object) {
						// Only these four sources lead to parsing ADSETTING for a location; for
						// any other source the map is still stored below.
						String adSource = object.get("ADSOURCE");
						if (adSource != null
								&& (adSource.equals("VPON")
										|| adSource.equals("DOUBLECLICK")
										|| adSource.equals("ADMOBMED") || adSource
											.equals("ADMOB"))) {
							String strSetting = object.get("ADSETTING");
							// VPON needs the country as its location
							try {
								JSONObject jsonSetting = new JSONObject(
										strSetting);
								String strVponCountry = jsonSetting
										.getString("vpon_country");
								if (ResourceTaker.ISDEBUG)
									Log.d(getClass().getName(), "strVponCountry: "
											+ strVponCountry);
								// For example "jp" is set as "JP", and an empty value falls back
								// to "TW"; a missing key or bad JSON throws, is logged, and leaves
								// the location unchanged.
								if (strVponCountry != null
										&& !strVponCountry.equals("")) {
									VponMeditaionAD
											.setLocation(strVponCountry
													.toUpperCase());
								} else {
									VponMeditaionAD.setLocation("TW");
								}
							} catch (Exception e) {
								if (ResourceTaker.ISDEBUG)
									Log.d(getClass().getName(),
											"fail to get vpon setting: "
													+ strSetting);
							}
						}
						// The whole map is kept whatever the source, because initBottomBannerAd
						// reads ADSOURCE and ADPARAM from it.
						adBottomBannerMap = object;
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

	}

	@Override
	protected void checkCompleted() {
		if (isCalled[0]) {
			// The ad view switch runs as a Runnable posted to _Handler rather than inside the data
			// callback.
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					initBottomBannerAd();
				}
			});

		}
	}

	void initBottomBannerAd() {
		if (adBottomBannerMap != null) {
			String adSource = adBottomBannerMap.get("ADSOURCE");
			String adParam = adBottomBannerMap.get("ADPARAM");
			// Both values may be null if the map lacks the keys; they are passed on unchanged.
			adView.switchADSource(_self,
					adBottomBannerMap.get("ADSOURCE"),
					adBottomBannerMap.get("ADPARAM"));

		}
	}

}
