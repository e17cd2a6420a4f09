// Stand-in for the Hotmob SDK's HotmobInAppBanner (the ad network is not reached): the banner
// loads when made and on manualRefresh, showing a plain placeholder ad. It has no listener.
package com.hotmob.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;

import standin.PlaceholderAdView;

public class HotmobInAppBanner extends PlaceholderAdView {
	public enum FADE_OUT_DIRECTION {
		OUT_TO_TOP
	}

	public HotmobInAppBanner(Activity activity, Handler handler, int widthPx, String appId, String adCode, FADE_OUT_DIRECTION direction) {
		super(activity, null, Color.rgb(0xD8, 0x1B, 0x60));
		manualRefresh(adCode);
	}

	public void manualRefresh(String adCode) {
		answerLoad(false, null, null);
	}

	public void destoryBanner() {
		clearAd();
	}
}
