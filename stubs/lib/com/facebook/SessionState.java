// Stand-in for the Facebook SDK 3.x SessionState (see Session).
package com.facebook;

/**
 * Has no OPENING or CLOSED_LOGIN_FAILED, which the SDK has.
 */
public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}
}
