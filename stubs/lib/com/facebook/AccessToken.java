package com.facebook;

/** Stand-in for the Facebook SDK 4.x AccessToken (see login.LoginManager). */
public final class AccessToken {
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
