/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

import net.sf.sshapi.hostkeys.SshHostKeyValidator;

/**
 * Settings for the clients a provider creates.
 */
public class SshConfiguration {

	private SshHostKeyValidator hostKeyValidator;

	/**
	 * @return validator, or null when the known hosts file decides
	 */
	public SshHostKeyValidator getHostKeyValidator() {
		return hostKeyValidator;
	}

	public void setHostKeyValidator(SshHostKeyValidator hostKeyValidator) {
		this.hostKeyValidator = hostKeyValidator;
	}
}
