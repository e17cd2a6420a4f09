package com.flurry.android;

import android.util.Log;

import java.util.Map;

/** Stand-in for the Flurry analytics SDK (an outside service, not rebuilt): events go to the log only. */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, eventId + " " + parameters);
	}
}
