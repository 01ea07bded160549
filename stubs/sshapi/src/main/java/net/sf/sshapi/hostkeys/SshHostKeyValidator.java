/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi.hostkeys;

import net.sf.sshapi.SshException;

/**
 * Decides whether a server's host key is trusted.
 */
public interface SshHostKeyValidator {

	/**
	 * @return 0 to accept the key, anything else to refuse the connection
	 */
	int verifyHost(SshHostKey hostKey) throws SshException;
}
