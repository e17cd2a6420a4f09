package com.facebook;

/**
 * Stand-in for the Facebook sign-in service (not rebuilt here): the one local test identity that a
 * session of this stand-in opens for, and that the Graph requests answer with.
 */
public final class LocalIdentity {
	public static final String ACCESS_TOKEN = "local-test-token";
	public static final String USER_ID = "100000000000001";
	public static final String NAME = "Test User";
	public static final String EMAIL = "test.user@example.com";

	private LocalIdentity() {}
}
