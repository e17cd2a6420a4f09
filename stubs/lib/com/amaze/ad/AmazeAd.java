// Stand-in for the Amaze SDK's AmazeAd (the ad network is not reached): a committed banner shows
// a plain placeholder ad, and a list ad reports its banner height to the size listener as a
// filled load would.
package com.amaze.ad;

import android.content.Context;

public class AmazeAd {
	private final Context context;

	public AmazeAd(Context context) {
		this.context = context;
	}

	/** The stand-in serves every publisher id alike. */
	public static void setAmazePID(String amazePID) {}

	public ABNPView commitListAd(String position, int widthPx, ABNPView.OnBannerSizeChangeListener listener) {
		ABNPView view = new ABNPView(context);
		view.load(listener);
		return view;
	}

	public void commitABNPBanner(String position, ABNPView view, boolean autoClose) {
		view.load(null);
	}
}
