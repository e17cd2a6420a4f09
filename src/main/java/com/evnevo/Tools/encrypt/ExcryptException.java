package com.evnevo.Tools.encrypt;

/**
 * A failure to encrypt or decrypt.
 */
public class ExcryptException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcryptException(Throwable cause) {
		super(cause);
	}
}
