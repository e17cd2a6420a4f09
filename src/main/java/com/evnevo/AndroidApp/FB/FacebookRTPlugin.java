/*
 * Manages the Facebook SDK's single active Session. The constructor installs one only when none is
 * active. facebookLogin replaces a closed session and opens it with the read permissions, and
 * facebookLogout closes it and clears its token. isSessionValid reports whether the active session
 * is open.
 */
package com.evnevo.AndroidApp.FB;

import android.app.Activity;
import android.os.Bundle;

import com.evnevo.AndroidApp._AbstractResourceTaker;
import com.facebook.Session;

/**
 * The app's Facebook session: restored from the saved state, else made anew, and opened for
 * reading when the user logs in.
 */
public class FacebookRTPlugin implements _InterfaceFacebookRT {

	protected String[] strReadPermissions;

	public FacebookRTPlugin(Activity activity, _AbstractResourceTaker rt, Bundle savedInstanceState, String strAppId,
		String[] strReadPermissions, String[] strPublishPermissions) {
		this.strReadPermissions = strReadPermissions;
		if (Session.getActiveSession() == null) {
			// A restore is tried only when there is saved state; when it yields null, a fresh
			// unopened session is used instead.
			Session session = savedInstanceState != null ? Session.restoreSession(activity, null, null, savedInstanceState) : null;
			Session.setActiveSession(session != null ? session : new Session(activity));
		}
	}

	public boolean isSessionValid() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void facebookLogin(Activity activity) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			// A missing or closed session is swapped for a new active one, so the open below
			// always acts on a session that is not closed.
			session = new Session(activity);
			Session.setActiveSession(session);
		}
		if (!session.isOpened())
			session.openForRead(new Session.OpenRequest(activity).setPermissions(strReadPermissions));
	}

	public void facebookLogout(Activity activity) {
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
	}
}
