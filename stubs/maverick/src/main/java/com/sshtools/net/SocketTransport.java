/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A plain TCP connection to an SSH server.
 */
public class SocketTransport extends Socket {

	public SocketTransport(String host, int port) throws IOException {
		super(host, port);
	}
}
