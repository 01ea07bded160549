package com.sshtools.terminal.schemes.bsd;

import java.io.IOException;

import org.apache.commons.net.bsd.RExecClient;

/**
 * rexec transport: runs a command with the user's password. The command's
 * error output arrives on the same stream.
 */
public class RExecTerminalProtocolTransport extends AbstractBSDTerminalProtocolTransport<RExecClient> {

	@Override
	protected RExecClient createClient() {
		return new RExecClient();
	}

	@Override
	protected int getDefaultPort() {
		return RExecClient.DEFAULT_PORT;
	}

	@Override
	protected void login(String localUser, String remoteUser) throws IOException {
		String password = ask(profile.getPassword(), "Password: ");
		client.rexec(remoteUser, password, getCommand(), false);
		noRemoteTerminal();
	}

	@Override
	public String getProtocolDescription() {
		return "RExec";
	}
}
