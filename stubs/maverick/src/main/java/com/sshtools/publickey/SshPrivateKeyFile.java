/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.sshtools.publickey;

import java.io.IOException;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;

/**
 * A private key file, perhaps protected by a passphrase.
 */
public class SshPrivateKeyFile {

	private final byte[] keyFile;
	private final KeyPair keyPair;

	SshPrivateKeyFile(byte[] keyFile) throws IOException {
		this.keyFile = keyFile;
		try {
			keyPair = KeyPair.load(new JSch(), keyFile, null);
		} catch (JSchException e) {
			throw new IOException("Not a private key. " + e.getMessage(), e);
		}
	}

	public boolean isPassphraseProtected() {
		return keyPair.isEncrypted();
	}

	public SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException {
		if (keyPair.isEncrypted() && (passphrase == null || !keyPair.decrypt(passphrase)))
			throw new InvalidPassphraseException("The passphrase is wrong.", null);
		return new SshKeyPair(new SshPrivateKey(keyFile, passphrase));
	}
}
