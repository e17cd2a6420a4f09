package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import standin.PlaceholderAdView;

/**
 * Stand-in for Google Mobile Ads' PublisherAdView (DFP; the ad network is not reached): each
 * loadAd shows a plain placeholder ad and calls the listener as a filled load would; while
 * AdRequest.failLoadsForTest is set, the load fails with ERROR_CODE_NO_FILL instead.
 */
public final class PublisherAdView extends PlaceholderAdView {
	private String adUnitId;
	private AdListener adListener;

	public PublisherAdView(Context context) {
		this(context, null);
	}

	public PublisherAdView(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0x0B, 0x80, 0x43));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdSizes(AdSize... adSizes) {
		setAdHeightDp(adSizes[0].getHeight());
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public AdListener getAdListener() {
		return adListener;
	}

	public void loadAd(PublisherAdRequest publisherAdRequest) {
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
