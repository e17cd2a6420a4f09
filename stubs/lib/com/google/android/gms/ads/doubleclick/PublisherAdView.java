// Stand-in for Google Mobile Ads' PublisherAdView (DFP; the ad network is not reached): the AdView
// stand-in (see there) in its own colour, sized by the first of its ad sizes and loaded with a
// PublisherAdRequest.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public final class PublisherAdView extends AdView {
	public PublisherAdView(Context context) {
		super(context, null, Color.rgb(0x0B, 0x80, 0x43));
	}

	public void setAdSizes(AdSize... adSizes) {
		setAdSize(adSizes[0]);
	}

	public void loadAd(PublisherAdRequest publisherAdRequest) {
		loadAd((AdRequest) null);
	}
}
