/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * Credentials for {@link SshClient#authenticate(SshAuthentication)}, and its results.
 */
public interface SshAuthentication {

	int COMPLETE = 1;
	int FAILED = 2;

	String getUsername();
}
