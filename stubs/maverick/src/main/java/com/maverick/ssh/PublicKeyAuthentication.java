/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPrivateKey;

/**
 * A private key whose public half the server knows.
 */
public class PublicKeyAuthentication implements SshAuthentication {

	private String username;
	private SshPrivateKey privateKey;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public SshPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(SshPrivateKey privateKey) {
		this.privateKey = privateKey;
	}
}
