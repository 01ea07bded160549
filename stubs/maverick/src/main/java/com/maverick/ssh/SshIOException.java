/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * An SSH failure met where an I/O error is expected.
 */
public class SshIOException extends java.io.IOException {

	private static final long serialVersionUID = 1L;

	public SshIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
