/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh.components;

/**
 * A key pair read from a private key file.
 */
public class SshKeyPair {

	private final SshPrivateKey privateKey;

	public SshKeyPair(SshPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public SshPrivateKey getPrivateKey() {
		return privateKey;
	}
}
