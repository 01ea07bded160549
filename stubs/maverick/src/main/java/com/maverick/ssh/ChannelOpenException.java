/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * The server would not open a channel.
 */
public class ChannelOpenException extends Exception {

	private static final long serialVersionUID = 1L;

	public ChannelOpenException(String message, Throwable cause) {
		super(message, cause);
	}
}
