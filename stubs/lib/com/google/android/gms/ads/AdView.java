// Stand-in for Google Mobile Ads' AdView (the ad network is not reached): from code or XML, each
// loadAd shows a plain placeholder ad and calls the listener as a filled load would; while
// AdRequest.failLoadsForTest is set, the load fails with ERROR_CODE_NO_FILL instead.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import standin.PlaceholderAdView;

public class AdView extends PlaceholderAdView {
	private AdListener adListener;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, Color.rgb(0x1A, 0x73, 0xE8));
	}

	/** For PublisherAdView, which draws its placeholder in its own colour. */
	protected AdView(Context context, AttributeSet attrs, int color) {
		super(context, attrs, color);
	}

	public void setAdUnitId(String adUnitId) {}

	public void setAdSize(AdSize adSize) {
		setAdHeightDp(adSize.getHeight());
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
