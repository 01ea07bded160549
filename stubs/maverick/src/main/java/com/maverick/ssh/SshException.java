/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * A failure reported by the SSH client.
 */
public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
