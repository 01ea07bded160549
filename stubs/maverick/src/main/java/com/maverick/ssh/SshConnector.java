/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

import java.io.IOException;

import com.sshtools.net.SocketTransport;

/**
 * Makes client connections. JSch speaks SSH2 only, so there is no SSH1 context.
 */
public class SshConnector {

	public static final int SSH1 = 1;
	public static final int SSH2 = 2;

	private final SshContext context = new SshContext();

	public static SshConnector createInstance() {
		return new SshConnector();
	}

	/**
	 * @return the context, or null for a version this connector does not speak
	 */
	public SshContext getContext(int version) {
		return version == SSH2 ? context : null;
	}

	public SshClient connect(SocketTransport transport, String username) throws SshException, IOException {
		return connect(transport, username, true);
	}

	/**
	 * Reads the server's identification; authentication runs the SSH session. JSch reads the
	 * connection on its own thread, so buffered and unbuffered connections behave alike.
	 */
	public SshClient connect(SocketTransport transport, String username, boolean buffered)
			throws SshException, IOException {
		return new SshClient(transport, username, context.getHostKeyVerification());
	}
}
