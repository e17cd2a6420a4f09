/*
 * Sets the publisher id statically on AmazeAd, then builds a new ad bound to the given activity.
 */
package com.evnevo.AndroidApp.AD;

import android.app.Activity;

import com.amaze.ad.AmazeAd;

/**
 * Makes the Amaze ad of an activity for one publisher id.
 */
public class AmazeExtend {

	public static AmazeAd getAmazeInstance(Activity activity, String strAmazeId) {
		AmazeAd.setAmazePID(strAmazeId);
		return new AmazeAd(activity);
	}
}
