package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import standin.PlaceholderAdView;

/**
 * Stand-in for Google Mobile Ads' AdView (the ad network is not reached): from code or XML, each
 * loadAd shows a plain placeholder ad and calls the listener as a filled load would; while
 * AdRequest.failLoadsForTest is set, the load fails with ERROR_CODE_NO_FILL instead.
 */
public class AdView extends PlaceholderAdView {
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0x1A, 0x73, 0xE8));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		setAdHeightDp(adSize.getHeight());
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void loadAd(AdRequest adRequest) {
		answerLoad(AdRequest.failLoadsForTest, new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdLoaded();
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause() {}

	public void resume() {}

	public void destroy() {
		clearAd();
	}
}
