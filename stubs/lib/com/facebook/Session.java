// Stand-in for the Facebook SDK 3.x Session (sign-in is a service that is not rebuilt). A session
// opens, for the local test identity (LocalIdentity), only when the user asks to log in:
// openActiveSession with the login UI allowed, openForRead, or requestNewPublishPermissions, each of
// which grants what it asks for at once. As the SDK does, a request made from an activity then
// starts the login screen (the stand-in LoginActivity, which answers at once) for a result with the
// request's code, which comes back to that activity's onActivityResult. There is no token cache.
// Each state change reaches the session's callbacks on the main thread, posted as the SDK posts them.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static final String STATE_KEY = "com.facebook.Session.state";
	private static final String PERMISSIONS_KEY = "com.facebook.Session.permissions";

	private static Session activeSession;
	private static Handler handler;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private Integer loginRequestCode;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * The context is ignored, where the SDK takes the application id and the token cache from it.
	 */
	public Session(Context context) {}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** With allowLoginUI the new session becomes active and opens; without it, none opens (no cached token). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) return null;
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(STATE_KEY) == null) return null;
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(STATE_KEY));
		session.permissions.addAll(bundle.getStringArrayList(PERMISSIONS_KEY));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) return;
		bundle.putString(STATE_KEY, session.state.name());
		bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(session.permissions));
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state == SessionState.CLOSED;
	}

	public final SessionState getState() {
		return state;
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final String getAccessToken() {
		return state.isOpened() ? LocalIdentity.ACCESS_TOKEN : null;
	}

	final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
	}

	final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * No state check, so an open or closed session simply opens again, where the SDK throws
	 * UnsupportedOperationException for a session that is already open.
	 */
	public final void openForRead(OpenRequest openRequest) {
		if (openRequest != null) {
			addCallback(openRequest.callback);
			grant(openRequest.permissions);
		}
		grant(Arrays.asList("public_profile"));
		setState(SessionState.OPENED);
		if (openRequest != null) showLogin(openRequest.activity, openRequest.requestCode);
	}

	/**
	 * This stub opens a new or closed session here, where the SDK throws
	 * UnsupportedOperationException unless the session is open.
	 */
	public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		addCallback(newPermissionsRequest.callback);
		grant(newPermissionsRequest.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED);
		showLogin(newPermissionsRequest.activity, newPermissionsRequest.requestCode);
	}

	public final void closeAndClearTokenInformation() {
		permissions.clear();
		setState(SessionState.CLOSED);
	}

	/** True for the result of the login screen this session started last; the grants are made already. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// The result code and data are ignored, so a cancelled login screen still leaves the
		// session open, where the SDK closes a session whose opening login is cancelled.
		if (loginRequestCode == null || requestCode != loginRequestCode) return false;
		loginRequestCode = null;
		return true;
	}

	private void showLogin(Activity activity, int requestCode) {
		if (activity == null) return;
		loginRequestCode = requestCode;
		activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
	}

	private void grant(List<String> asked) {
		for (String permission : asked)
			if (!permissions.contains(permission)) permissions.add(permission);
	}

	private void setState(final SessionState newState) {
		state = newState;
		if (handler == null) handler = new Handler(Looper.getMainLooper());
		for (final StatusCallback callback : callbacks) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	public static final class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;
		final Activity activity;
		final int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public final OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}

		public final OpenRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		/**
		 * Ignored, where the SDK applies the audience to the permissions it asks for.
		 */
		public final OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		/**
		 * Ignored, where the SDK uses it to choose how the login is shown.
		 */
		public final OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;
		final Activity activity;
		int requestCode = DEFAULT_AUTHORIZE_ACTIVITY_CODE;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}

		public final NewPermissionsRequest setCallback(StatusCallback statusCallback) {
			this.callback = statusCallback;
			return this;
		}

		public final NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public final NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}
	}
}
