package com.facebook;

/** Stand-in for the Facebook SDK 3.x SessionLoginBehavior (see Session). */
public enum SessionLoginBehavior {
	SSO_ONLY
}
