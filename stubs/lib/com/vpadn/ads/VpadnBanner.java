// Stand-in for the Vpon SDK's VpadnBanner (the ad network is not reached): from code or XML, each
// loadAd shows a plain placeholder ad and calls onVpadnReceiveAd as a filled load would.
package com.vpadn.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import standin.PlaceholderAdView;

public class VpadnBanner extends PlaceholderAdView implements VpadnAd {
	private VpadnAdListener adListener;

	/**
	 * The banner id, size and platform are ignored here, as is loadAd's request; the Vpon SDK
	 * requests its ads with them.
	 */
	public VpadnBanner(Activity activity, String bannerId, VpadnAdSize adSize, String platform) {
		this(activity, null);
	}

	public VpadnBanner(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0x8E, 0x24, 0xAA));
	}

	public void setAdListener(VpadnAdListener adListener) {
		this.adListener = adListener;
	}

	public VpadnAdListener getAdListener() {
		return adListener;
	}

	public void loadAd(VpadnAdRequest request) {
		answerLoad(false, new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onVpadnReceiveAd(VpadnBanner.this);
			}
		}, null);
	}

	public void destroy() {
		clearAd();
	}
}
