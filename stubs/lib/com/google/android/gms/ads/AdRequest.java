package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads' AdRequest (see AdView). failLoadsForTest, off by default, is
 * the test's switch: while set, every AdMob/DFP load (AdView, InterstitialAd, PublisherAdView)
 * fails with ERROR_CODE_NO_FILL.
 */
public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	public static boolean failLoadsForTest = false;

	private AdRequest() {}

	public static final class Builder {
		public Builder addCustomEventExtrasBundle(Class<?> adapterClass, Bundle customEventExtras) {
			return this;
		}

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
