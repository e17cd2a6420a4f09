package com.facebook.widget;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK 3.x FacebookDialog: the native share dialog needs the Facebook
 * app, which is never there, so it can never be presented.
 */
public class FacebookDialog {
	public enum ShareDialogFeature {
		PHOTOS
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}
}
