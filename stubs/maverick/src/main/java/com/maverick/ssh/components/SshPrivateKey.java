/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh.components;

/**
 * A private key as its file held it, with the passphrase that opens it.
 */
public class SshPrivateKey {

	private final byte[] keyFile;
	private final String passphrase;

	public SshPrivateKey(byte[] keyFile, String passphrase) {
		this.keyFile = keyFile;
		this.passphrase = passphrase;
	}

	public byte[] getKeyFile() {
		return keyFile;
	}

	public String getPassphrase() {
		return passphrase;
	}
}
