// Stand-in for the Amaze SDK's banner view ABNPView (see AmazeAd).
package com.amaze.ad;

import android.content.Context;
import android.graphics.Color;

import standin.PlaceholderAdView;

public class ABNPView extends PlaceholderAdView {
	public interface OnBannerSizeChangeListener {
		void onSizeChange(int sizeHeight, ABNPView view);
	}

	public ABNPView(Context context) {
		super(context, null, Color.rgb(0x00, 0x83, 0x8F));
	}

	void load(final OnBannerSizeChangeListener listener) {
		answerLoad(false, listener == null ? null : new Runnable() {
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
