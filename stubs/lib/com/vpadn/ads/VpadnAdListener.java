package com.vpadn.ads;

/** Stand-in for the Vpon SDK's VpadnAdListener (see VpadnBanner). */
public class VpadnAdListener {
	public void onVpadnReceiveAd(VpadnAd ad) {}

	public void onVpadnFailedToReceiveAd(VpadnAd ad, VpadnAdRequest.VpadnErrorCode errorCode) {}

	public void onVpadnPresentScreen(VpadnAd ad) {}

	public void onVpadnDismissScreen(VpadnAd ad) {}
}
