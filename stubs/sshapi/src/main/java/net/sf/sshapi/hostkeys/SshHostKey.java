/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi.hostkeys;

/**
 * The key a server presented.
 */
public interface SshHostKey {

	String getHost();

	/**
	 * @return the key blob in SSH wire format
	 */
	byte[] getKey();
}
