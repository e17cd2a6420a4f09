package com.amaze.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import standin.PlaceholderAdView;

/** Stand-in for the Amaze SDK's banner view ABNPView (see AmazeAd). */
public class ABNPView extends PlaceholderAdView {
	public interface OnBannerSizeChangeListener {
		void onSizeChange(int sizeHeight, ABNPView view);
	}

	public ABNPView(Context context) {
		this(context, null);
	}

	public ABNPView(Context context, AttributeSet attrs) {
		super(context, attrs, Color.rgb(0x00, 0x83, 0x8F));
	}

	void load(final OnBannerSizeChangeListener listener) {
		answerLoad(AmazeAd.failLoadsForTest, listener == null ? null : new Runnable() {
			@Override
			public void run() {
				listener.onSizeChange((int) (50 * getResources().getDisplayMetrics().density), ABNPView.this);
			}
		}, null);
	}

	public void destoryBanner() {
		clearAd();
	}
}
