/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * Settings for the connections a connector makes.
 */
public class SshContext {

	private HostKeyVerification hostKeyVerification;

	public HostKeyVerification getHostKeyVerification() {
		return hostKeyVerification;
	}

	public void setHostKeyVerification(HostKeyVerification hostKeyVerification) {
		this.hostKeyVerification = hostKeyVerification;
	}
}
