package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalIdentity;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK 4.x LoginManager (sign-in is a service that is not rebuilt). A
 * login, which only the user asks for, succeeds for the local test identity: the callback
 * registered last gets its token on the main thread, as after the SDK's login screen.
 */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		final FacebookCallback<LoginResult> target = callback;
		if (target == null) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.onSuccess(new LoginResult(new AccessToken(LocalIdentity.ACCESS_TOKEN)));
			}
		});
	}
}
