/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * A channel of an SSH connection.
 */
public interface SshChannel {

	boolean isClosed();

	void close();
}
