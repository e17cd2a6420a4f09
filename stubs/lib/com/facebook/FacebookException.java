package com.facebook;

/** Stand-in for the Facebook SDK's FacebookException (3.x and 4.x alike). */
public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(Throwable throwable) {
		super(throwable);
	}
}
