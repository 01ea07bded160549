package com.sshtools.profile;

/**
 * Thrown when the user could not be authenticated for a profile.
 */
public class AuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
