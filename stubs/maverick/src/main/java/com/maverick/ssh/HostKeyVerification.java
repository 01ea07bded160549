/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

import com.maverick.ssh.components.SshPublicKey;

/**
 * Decides whether a server's host key is trusted.
 */
public interface HostKeyVerification {

	boolean verifyHost(String host, SshPublicKey pk) throws SshException;
}
