package com.sshtools.terminal.schemes.bsd;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.schemes.socket.SocketTerminalProtocolTransport;

import java.io.IOException;

import org.apache.commons.net.bsd.RExecClient;

/**
 * Base of the BSD r-command transports. The user and command come from the
 * profile's URI (<code>scheme://user:password@host/command</code>); what is
 * missing is asked for on the terminal.
 */
public abstract class AbstractBSDTerminalProtocolTransport<C extends RExecClient> extends SocketTerminalProtocolTransport {

	protected C client;

	@Override
	protected boolean open(String host, int port) throws IOException, ProfileException, AuthenticationException {
		client = createClient();
		client.connect(host, port);
		try {
			login(System.getProperty("user.name"), ask(profile.getUsername(), "Username: "));
		} catch (IOException ioe) {
			// The server's refusal (bad user, password or host) comes as the message.
			client.disconnect();
			throw new AuthenticationException(ioe.getMessage());
		}
		in = client.getInputStream();
		out = client.getOutputStream();
		return true;
	}

	protected abstract C createClient();

	/**
	 * Send the r-command request. A refusal by the server is thrown as an
	 * {@link IOException}.
	 */
	protected abstract void login(String localUser, String remoteUser) throws IOException;

	/**
	 * @return the URI's path without its leading '/', or if empty, what the user types
	 */
	protected String getCommand() throws IOException {
		String path = profile.getURI().getPath();
		return ask(path == null || path.length() < 2 ? null : path.substring(1), "Command: ");
	}

	@Override
	public void disconnect() throws IOException {
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isConnected();
	}

	@Override
	public Object getProvider() {
		return client;
	}
}
