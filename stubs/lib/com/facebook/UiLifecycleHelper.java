package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper: keeps an active Session and hands it the
 * activity's lifecycle, with the callback registered while the activity is resumed.
 */
public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = Session.restoreSession(activity, null, callback, savedInstanceState);
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) session.addCallback(callback);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) session.removeCallback(callback);
	}

	public void onDestroy() {}
}
