/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi.auth;

import net.sf.sshapi.SshClient;

/**
 * Supplies the password when the server asks for one.
 */
public interface SshPasswordAuthenticator {

	String getTypeName();

	/**
	 * @return password, or null to give up
	 */
	char[] promptForPassword(SshClient client, String message);
}
