package com.facebook;

/** Stand-in for the Facebook SDK 3.x FacebookRequestError (see Request). */
public final class FacebookRequestError {
	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public FacebookException getException() {
		return new FacebookException(errorMessage);
	}
}
