/*
 * Shows PickImageListFragment in TYPE_TOP50 mode under a centred custom title, with a bottom
 * banner ad. initData asks the bottom-banner source taker for ad settings asynchronously. Its
 * callback stores the map, sets the flags and calls checkCompleted, which posts initBottomBannerAd
 * to the UI thread so the ad view can switch to that source. The lifecycle methods forward start,
 * resume, pause, stop and destroy to adView and free ad memory on stop and destroy.
 */
package com.garnedex.whatscap2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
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

public class PickTop50ImageListActivity extends _AbstractMenuActivity  {
	FrameLayout fmLayout;
	public ActionBar actionBar;
	ADView adView;
	LayoutInflater inflater;
	/**
	 * One-element arrays so the anonymous callback can change them: isCalling marks a request in
	 * flight, isCalled is set once a result or a failure arrives.
	 */
	boolean[] isCalling = new boolean[]{false};
	boolean[] isCalled = new boolean[]{false};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		buildLayout();
		initData();
	}
	@Override
    public void onStart() {
        super.onStart();
        if (adView!=null) adView.startAD();
	}
	@Override
    public void onResume() {
        super.onResume();
        if (_AbstractResourceTaker.ISDEBUG)android.util.Log.d(getClass().getName(), "onResume");
        if (adView!=null) adView.resumeAD();
	}
    @Override
    public void onPause() {
        if (adView!=null) adView.pauseAD();
        super.onPause();
    }
    @Override
    public void onStop() {
    	if (adView!=null) adView.stopAD();
    	// Ad memory is released on every stop as well as on destroy.
    	rat.getADTaker().freeMemory();
    	super.onStop();
    }
    public void onDestroy() {
    	if (adView!=null) adView.destroy();
    	rat.getADTaker().freeMemory();
    	super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bln = true;
    	switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
            	break;
            default:
            	bln = super.onOptionsItemSelected(item);
        }
        return bln;
    }
    @Override
    protected void buildLayout() {
    	setContentView(R.layout.activity_top50imagelist);
    	if (actionBar==null){
    	}
    	// Unlike MigrationActivity, the support action bar is fetched into this class's own field
    	// and used without a null check.
    	actionBar = getSupportActionBar();
    	actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
		// set advanced title
		View vwCustom = inflater.inflate(R.layout.actionbar_title_center, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		TextView txt = (TextView)vwCustom.findViewById(R.id.txtTitle);	
		txt.setText(getResources().getString(R.string.top50));
		actionBar.setDisplayShowCustomEnabled( true );
		actionBar.setCustomView( vwCustom, params );
		actionBar.show();
		actionBar.setDisplayHomeAsUpEnabled( true );
		actionBar.setHomeButtonEnabled(true);
		actionBar.setIcon(R.drawable.transparent_icon);
		
		fmLayout = (FrameLayout) findViewById(R.id.content_frame);
		adView = (ADView) findViewById(R.id.adView);
		// The ad view is given its ADTaker before any source is switched in initBottomBannerAd.
		adView.setADTaker(rat.getADTaker());
		// After recreation the FragmentManager has already restored the fragment into
		// content_frame; adding another would stack a second list.
		if (fragmentManager.findFragmentById(R.id.content_frame) != null) {
			return;
		}
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		PickImageListFragment imageFragment = new PickImageListFragment();
		Bundle args = new Bundle();
		args.putString("EXTRA_TYPE", "TYPE_TOP50");
		imageFragment.setArguments(args);
		fragmentTransaction.add(R.id.content_frame,imageFragment);
		fragmentTransaction.commit();
    }
    @Override
    protected void initData() {
    	// getData's return value sets isCalling; both callback paths clear it once an answer
    	// arrives.
    	isCalling[0] = rat.getBottomBannerADSourceTaker().getData(new BasicCallBack<Map<String,String>>() {
			@Override
			public void recivedData(final Map<String, String> adMap) {
				String source = adMap.get("ADSOURCE");
				// For these sources the vpon_country entry of ADSETTING sets the location in upper
				// case, e.g. "tw" becomes "TW", and an empty value falls back to "TW"; a missing
				// entry or bad JSON throws, is only logged, and leaves the location unchanged.
				if (source!=null && (source.equals("VPON") || source.equals("DOUBLECLICK") || source.equals("ADMOBMED") || source.equals("ADMOB"))) {
					String setting = adMap.get("ADSETTING");
					try {
						JSONObject jo = new JSONObject(setting);
						String strVponCountry = jo.getString("vpon_country");
						if (_AbstractResourceTaker.ISDEBUG)android.util.Log.d(getClass().getName(), "strVponCountry: "+strVponCountry);
						if (strVponCountry!=null && !strVponCountry.equals("")) {
							VponMeditaionAD.setLocation(strVponCountry.toUpperCase());
						}
						else {
							VponMeditaionAD.setLocation("TW");
						}
					}
					catch (Exception e) {
						if (_AbstractResourceTaker.ISDEBUG)android.util.Log.d(getClass().getName(), "fail to get vpon setting: "+setting);
					}
				} 
				// The map is kept even when the source is not in the list above.
				adBottomBannerMap = adMap;
				isCalled[0] = true;
				isCalling[0] = false;
				checkCompleted();
			}
			@Override
			public void onFail(Exception ex) {
				// A null map makes initBottomBannerAd do nothing, so no banner source is set.
				adBottomBannerMap = null;
				isCalled[0] = true;
				isCalling[0] = false;
				checkCompleted();
			}});
	}
	    @Override
    protected void checkCompleted() {
		// Does nothing until a callback has set isCalled; the ad is then switched on the UI
		// thread, whatever thread the callback ran on.
		if (isCalled[0]) {
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					initBottomBannerAd();
				}});
			
		}
	}
    Map<String,String> adBottomBannerMap=new HashMap<String,String>();
    void initBottomBannerAd() {
		// Passes ADSOURCE and ADPARAM straight to the ad view; a null map, set on failure, skips
		// the switch.
		if (adBottomBannerMap!=null) {
			String adSource = adBottomBannerMap.get("ADSOURCE");
			String adParam = adBottomBannerMap.get("ADPARAM");
			adView.switchADSource(_self, adBottomBannerMap.get("ADSOURCE"), adBottomBannerMap.get("ADPARAM"));
			
		}
	}
}
