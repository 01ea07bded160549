/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

/**
 * Creates clients that run on JSch.
 */
public class SshProvider {

	public SshClient createClient(SshConfiguration configuration) {
		return new SshClient(configuration);
	}
}
