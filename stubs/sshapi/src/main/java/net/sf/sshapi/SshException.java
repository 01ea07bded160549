/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

/**
 * A failure reported by the SSH client.
 */
public class SshException extends Exception {

	private static final long serialVersionUID = 1L;

	public SshException(String message, Throwable cause) {
		super(message, cause);
	}
}
