// Stand-in for Google Mobile Ads' InterstitialAd (the ad network is not reached): a load fills at
// once (or fails with ERROR_CODE_NO_FILL while AdRequest.failLoadsForTest is set), and show()
// puts the plain placeholder ad full screen until it is tapped or backed out of.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public final class InterstitialAd {
	private final Context context;
	private final AdView adView;
	private String adUnitId;

	public InterstitialAd(Context context) {
		this.context = context;
		this.adView = new AdView(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		adView.setAdListener(adListener);
	}

	public AdListener getAdListener() {
		return adView.getAdListener();
	}

	public void loadAd(AdRequest adRequest) {
		adView.loadAd(adRequest);
	}

	public void show() {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(adView);
		dialog.show();
	}
}
