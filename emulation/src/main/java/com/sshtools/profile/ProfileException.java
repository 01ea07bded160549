package com.sshtools.profile;

/**
 * Thrown when a profile cannot be turned into a working connection.
 */
public class ProfileException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProfileException(String message) {
		super(message);
	}

	public ProfileException(Throwable cause) {
		super(cause);
	}

	public ProfileException(String message, Throwable cause) {
		super(message, cause);
	}
}
