package com.sshtools.terminal.schemes.bsd;

import java.io.IOException;

import org.apache.commons.net.bsd.RCommandClient;

/**
 * rsh transport: runs a command as a user that trusts this host and local
 * user. The connection comes from a privileged port, so this needs root. The
 * command's error output arrives on the same stream.
 */
public class RCommandTerminalProtocolTransport extends AbstractBSDTerminalProtocolTransport<RCommandClient> {

	@Override
	protected RCommandClient createClient() {
		return new RCommandClient();
	}

	@Override
	protected int getDefaultPort() {
		return RCommandClient.DEFAULT_PORT;
	}

	@Override
	protected void login(String localUser, String remoteUser) throws IOException {
		client.rcommand(localUser, remoteUser, getCommand(), false);
		noRemoteTerminal();
	}

	@Override
	public String getProtocolDescription() {
		return "RSH";
	}
}
