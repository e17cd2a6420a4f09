// Stand-in for the Facebook SDK 3.x SessionDefaultAudience (see Session).
package com.facebook;

public enum SessionDefaultAudience {
	/**
	 * Only EVERYONE, where the SDK also has NONE, ONLY_ME and FRIENDS.
	 */
	EVERYONE
}
