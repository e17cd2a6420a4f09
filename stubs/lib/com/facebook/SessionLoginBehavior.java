// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (see Session).
package com.facebook;

public enum SessionLoginBehavior {
	/**
	 * Only SSO_ONLY, where the SDK also has SSO_WITH_FALLBACK and SUPPRESS_SSO.
	 */
	SSO_ONLY
}
