package com.facebook;

/** Stand-in for the Facebook SDK 3.x SessionDefaultAudience (see Session). */
public enum SessionDefaultAudience {
	EVERYONE
}
