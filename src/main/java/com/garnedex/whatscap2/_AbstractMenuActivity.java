/*
 * Detects the app returning from the background with one static count of started menu screens,
 * shared by all of them. When onStop brings the count to zero outside a configuration change, the
 * ResourceTaker's resume flag is set. The next onResume of any menu screen clears it and runs that
 * screen's registered callbacks, unless bnFromFacebook is set. setupMenu passes the fetched lists
 * and flags to the drawer's MenuFragment as arguments, and initCrazyAd takes the ad source from
 * the ResourceTaker or the defaults.
 */
package com.garnedex.whatscap2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evnevo.AndroidApp.AD.ADView;
import com.evnevo.AndroidApp.BasicCallBack;
import com.garnedex.whatscap2.bean.CategoryListResponse;
import com.garnedex.whatscap2.bean.ExtraFeaturesResponse;
import com.garnedex.whatscap2.bean.TagNatureListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// ======================================================
//
// Base of the app's screens. A subclass builds its views in buildLayout, starts its requests in
// initData and sets them up in checkCompleted once all have answered; it calls the first two from
// its own onCreate.
// The base also tells the screens when the app comes back from the background, shows the
// interstitial ("crazy") ad, and puts the root MenuFragment in the drawer.
//
// ======================================================
public abstract class _AbstractMenuActivity extends _AbstractActivity {

	protected abstract void buildLayout();

	protected abstract void initData();

	protected abstract void checkCompleted();

	/**
	 * Called when the app comes back to the foreground while this screen is shown.
	 */
	public interface HandleAppResumeCallBack {
		public void onResume();
	}

	/**
	 * Callback that remembers the section (action, id) the app was started for.
	 */
	public static abstract class StartAppWithTargetSectionCallBack implements BasicCallBack<String> {
		private String strAction;
		private String strId;

		public StartAppWithTargetSectionCallBack(String strAction, String strId) {
			this.strAction = strAction;
			this.strId = strId;
		}

		public String getAction() {
			return strAction;
		}

		public String getId() {
			return strId;
		}
	}

	/**
	 * Set by subclasses when a result comes back from the Facebook login or permission screen;
	 * that return is not an app resume.
	 */
	protected boolean bnFromFacebook = false;

	protected boolean bnShownCrazyAd = false;

	/**
	 * Kept per screen instance; a callback added twice runs twice.
	 */
	private List<HandleAppResumeCallBack> ltAppResumeCallBack = new ArrayList<HandleAppResumeCallBack>();

	// started screens of the app; 0 means the app is in the background
	private static int intStartedActivities = 0;

	public void addAppResumeCallBack(HandleAppResumeCallBack cb) {
		ltAppResumeCallBack.add(cb);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A newly opened screen starts before the old one stops, so moving between screens goes 1
		// to 2 to 1 and never reaches zero.
		intStartedActivities++;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the callbacks run, so only the first screen to resume handles
		// it; with bnFromFacebook set, the resume is used up with no callbacks.
		if (rat.isApplicationResume()) {
			rat.setIsApplicationResume(false);
			if (!bnFromFacebook) {
				for (HandleAppResumeCallBack cb : ltAppResumeCallBack)
					cb.onResume();
			}
		}
	}

	@Override
	protected void onStop() {
		// The clamp keeps the count from going below zero; e.g. 1 becomes 0 here and the flag is
		// set.
		if (--intStartedActivities <= 0) {
			intStartedActivities = 0;
			// A rotation stops and restarts the screen, briefly reaching zero;
			// isChangingConfigurations keeps that from counting as a trip to the background.
			if (!isChangingConfigurations())
				rat.setIsApplicationResume(true);
		}
		super.onStop();
	}

	/**
	 * Puts the root MenuFragment into R.id.fragment_menu_container (the drawer).
	 */
	protected void setupMenu(String strParent, CategoryListResponse catList, TagNatureListResponse tagNatureList, ExtraFeaturesResponse extraFeatures,
			boolean bnShowSCLogin, boolean bnAllowUserCreation, boolean bnShowInstantReward) {
		MenuFragment fragment = new MenuFragment();
		Bundle args = new Bundle();
		args.putString(MenuFragment.EXTRA_PARENT, strParent);
		args.putBoolean(MenuFragment.IS_PARENT, true);
		args.putSerializable(MenuFragment.EXTRA_DATA_CATLIST, catList);
		args.putSerializable(MenuFragment.EXTRA_DATA_TAGNATURELIST, tagNatureList);
		args.putSerializable(MenuFragment.EXTRA_DATA_EXTRAFEATURES, extraFeatures);
		args.putBoolean(MenuFragment.EXTRA_SHOWSCLOGIN, bnShowSCLogin);
		args.putBoolean(MenuFragment.EXTRA_ALLOWUSERCREATION, bnAllowUserCreation);
		args.putBoolean(MenuFragment.EXTRA_SHOWINSTANTREWARD, bnShowInstantReward);
		fragment.setArguments(args);
		if (fragmentManager == null)
			fragmentManager = getSupportFragmentManager();
		// commitAllowingStateLoss does not throw when called after the state was saved; the menu
		// may then be missing after the activity is restored.
		fragmentManager.beginTransaction().replace(R.id.fragment_menu_container, fragment).commitAllowingStateLoss();
	}

	/**
	 * Shows the interstitial ad of the crazy ad source in a dialog, unless the source is NOAD.
	 */
	@SuppressWarnings("unchecked")
	protected void initCrazyAd() {
		Map<String, String> mpADS = (Map<String, String>) rat.getCarzyADSourceTaker().getCurrentData();
		// Without source data the default source and param are used; a map without ADSOURCE gives
		// null and shows nothing.
		String strSource = mpADS != null ? mpADS.get("ADSOURCE") : ResourceTaker.MTEL_DEFAULT_CRAZYADSOURCE;
		if (strSource == null || "NOAD".equals(strSource) || isFinishing())
			return;

		final ADView adView = new ADView(_self);
		adView.setADTaker(rat.getCrazyADTaker());
		if (mpADS != null)
			adView.switchADSource(_self, strSource, mpADS.get("ADPARAM"), mpADS.get("ADSETTING"));
		else
			adView.switchADSource(_self, strSource, ResourceTaker.MTEL_DEFAULT_CRAZYADPARAM);

		AlertDialog.Builder builder = new AlertDialog.Builder(_self);
		builder.setView(adView);
		builder.setNegativeButton(R.string.btnCancel, null);
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adView.destroy();
			}
		});
		builder.show();
		// Started after show, once the view sits in the dialog; the dismiss listener destroys it
		// whether Cancel or back closes the dialog.
		adView.startAD();
	}
}
