package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK 4.x CallbackManager. The stand-in login (login.LoginManager)
 * starts no screen, so no activity result is ever its own.
 */
public interface CallbackManager {
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new CallbackManager() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					return false;
				}
			};
		}
	}
}
