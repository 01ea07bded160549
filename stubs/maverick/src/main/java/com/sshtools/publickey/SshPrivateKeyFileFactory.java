/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.sshtools.publickey;

import java.io.IOException;

/**
 * Reads private key files in the formats JSch knows (OpenSSH, PEM, PuTTY).
 */
public class SshPrivateKeyFileFactory {

	public static SshPrivateKeyFile parse(byte[] keyFile) throws IOException {
		return new SshPrivateKeyFile(keyFile);
	}
}
