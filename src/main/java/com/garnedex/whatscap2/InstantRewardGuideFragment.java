/*
 * Shows an instant-reward guide made of a header image and a description, both taken from the app
 * settings response. onCreateView inflates the layout and keeps the views. onStart asks rat's
 * setting taker for data while no response is held. The callback stores the response, marks the
 * call done and calls checkComplete, which fills the views on _Handler when the status is OK.
 */
package com.garnedex.whatscap2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.garnedex.whatscap2.bean.app.SettingResponse;
import com.evnevo.AndroidApp.BasicCallBack;
import com.garnedex.whatscap2.Widget.ImageView;
import com.evnevo.AndroidApp._AbstractResourceTaker;

public class InstantRewardGuideFragment extends _AbstractFragment{
	
	private final String TAG = this.getClass().getName();
	

	AQuery aqLoadImage;
	ImageView imgHeader;
	TextView txtDesc;
	
	LayoutInflater inflater;
	
	/**
	 * Per-request flags; index 0 is the settings request.
	 */
	boolean[] isCalling = new boolean[]{
			false, 
			false};
	
	boolean[] isCalled = new boolean[]{
			false, 
			false};
	
	/**
	 * Stays null until the settings callback stores a response. onStart checks it to avoid
	 * reloading.
	 */
	SettingResponse response = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (ResourceTaker.ISDEBUG) {
			Log.d(this.getClass().getName(), "onCreateView");
		}
		this.inflater = inflater;
		View vw = inflater.inflate(R.layout.fragment_instantrewards_guide, container, false);
		
		aqLoadImage = new AQuery(vw);
		imgHeader = (ImageView) vw.findViewById(R.id.imgHeader);
		txtDesc = (TextView) vw.findViewById(R.id.txtDesc);
		return vw;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (_AbstractResourceTaker.ISDEBUG) { 
			Log.d(this.getClass().getName(), "onStart");
		}
		// Once a response has arrived, later onStart calls reuse it instead of requesting again.
		if (response == null) {
			initData();
		}
	}
	
	
	private void initData() {
		
		// onFail does nothing, so after a failure response stays null and the next onStart
		// requests again.
		isCalling[0] = rat.getSettingTaker().getData(new BasicCallBack<SettingResponse>() {
			@Override
			public void recivedData(SettingResponse settingResponse) {
				response = settingResponse;
				isCalled[0] = true;
				checkComplete();
			}
			@Override
			public void onFail(Exception ex) {
			}
		});
		
	}
	
	private void checkComplete() {
		if (isCalled[0]) {
			// The view updates are posted to _Handler rather than run directly in the callback.
			_Handler.post(new Runnable() {
				@Override
				public void run() {
					if (response != null) {
						if ("OK".equals(response.getReturnStatus())) {
							// Loads the image with AQuery's memory cache off and file cache on, at
							// full width, keeping the image's aspect ratio.
							aqLoadImage.id(imgHeader).image(response.instantRewardImg, false, true, 0, 0, null, 0, AQuery.RATIO_PRESERVE);
							txtDesc.setText(response.instantRewardWordings);
						}
					}
				}
			});
		}
	}
	
}
