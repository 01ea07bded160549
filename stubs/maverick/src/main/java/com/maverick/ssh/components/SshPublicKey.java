/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh.components;

/**
 * A server's public key.
 */
public interface SshPublicKey {

	/**
	 * @return the key blob in SSH wire format
	 */
	byte[] getEncoded();
}
