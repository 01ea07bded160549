/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.sshtools.publickey;

/**
 * The passphrase does not decrypt the private key.
 */
public class InvalidPassphraseException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidPassphraseException(String message, Throwable cause) {
		super(message, cause);
	}
}
