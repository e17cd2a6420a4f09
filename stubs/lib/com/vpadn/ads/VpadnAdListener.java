// Stand-in for the Vpon SDK's VpadnAdListener (see VpadnBanner).
package com.vpadn.ads;

public class VpadnAdListener {
	public void onVpadnReceiveAd(VpadnAd ad) {}

	public void onVpadnFailedToReceiveAd(VpadnAd ad, VpadnAdRequest.VpadnErrorCode errorCode) {}

	public void onVpadnPresentScreen(VpadnAd ad) {}

	public void onVpadnDismissScreen(VpadnAd ad) {}
}
