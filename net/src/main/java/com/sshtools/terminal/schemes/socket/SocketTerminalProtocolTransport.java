package com.sshtools.terminal.schemes.socket;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Transport over a raw TCP stream. The telnet and BSD transports extend it,
 * opening their connection in {@link #open(String, int)}.
 */
public class SocketTerminalProtocolTransport implements TerminalProtocolTranport {

	protected Terminal terminal;
	protected ResourceProfile<? extends ProfileTransport<Terminal>> profile;
	protected InputStream in;
	protected OutputStream out;
	protected String host;
	protected int port;
	private Socket socket;

	@Override
	public boolean connect(ResourceProfile<? extends ProfileTransport<Terminal>> profile, Object parentUIComponent)
			throws ProfileException, AuthenticationException {
		this.profile = profile;
		if (terminal == null) {
			throw new ProfileException("No virtual terminal.");
		}
		host = profile.getURI().getHost() == null ? "localhost" : profile.getURI().getHost();
		port = profile.getURI().getPort() == -1 ? getDefaultPort() : profile.getURI().getPort();
		if (port == -1) {
			throw new ProfileException("No port in " + profile.getURI() + ".");
		}
		try {
			return open(host, port);
		} catch (IOException ioe) {
			throw new ProfileException(ioe);
		}
	}

	/**
	 * @return port used when the URI has none, or -1 if one must be given
	 */
	protected int getDefaultPort() {
		return -1;
	}

	/**
	 * Open the connection and set the streams.
	 */
	protected boolean open(String host, int port) throws IOException, ProfileException, AuthenticationException {
		socket = new Socket(host, port);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		noRemoteTerminal();
		return true;
	}

	/**
	 * The peer has no terminal: what is typed is echoed here, and its line
	 * feeds also return the carriage.
	 */
	protected void noRemoteTerminal() {
		terminal.setLocalEcho(true);
		terminal.setOutputEOL(Terminal.EOL_LF);
	}

	/**
	 * The profile's value, or if there is none, what the user types at the prompt.
	 */
	protected String ask(String value, String prompt) throws IOException {
		return value != null ? value : new ConsoleReader(terminal).readLine(prompt);
	}

	@Override
	public void disconnect() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	@Override
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	@Override
	public int getDefaultEOL() {
		return Terminal.EOL_LF;
	}

	@Override
	public void setScreenSize(int w, int h) {
		// A raw stream has no way to tell the peer.
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public InputStream getErrorInputStream() {
		return null;
	}

	@Override
	public void init(Terminal terminal) {
		this.terminal = terminal;
	}

	@Override
	public Terminal getHandler() {
		return terminal;
	}

	@Override
	public ResourceProfile<? extends ProfileTransport<Terminal>> getProfile() {
		return profile;
	}

	@Override
	public boolean isConnectionPending() {
		return false;
	}

	@Override
	public ProfileTransport<Terminal> cloneTransport(Terminal handler)
			throws CloneNotSupportedException, ProfileException {
		throw new CloneNotSupportedException("This transport does not support cloning.");
	}

	@Override
	public boolean isCloneTransportSupported() {
		return false;
	}

	@Override
	public String getHostDescription() {
		return host + ":" + port;
	}

	@Override
	public String getProtocolDescription() {
		return "Socket";
	}

	@Override
	public String getTransportDescription() {
		return "Socket";
	}

	@Override
	public boolean isProtocolSecure() {
		return false;
	}

	@Override
	public boolean isTransportSecure() {
		return false;
	}

	@Override
	public Object getProvider() {
		return socket;
	}
}
