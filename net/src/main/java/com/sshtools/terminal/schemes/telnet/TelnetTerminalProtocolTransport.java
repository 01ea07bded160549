package com.sshtools.terminal.schemes.telnet;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.VDUBuffer;
import com.sshtools.terminal.schemes.socket.SocketTerminalProtocolTransport;
import com.sshtools.terminal.telnet.TelnetClientImpl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Telnet transport. {@link TelnetClientImpl} negotiates the terminal type,
 * window size and echo with the server; the server asks for the login itself.
 */
public class TelnetTerminalProtocolTransport extends SocketTerminalProtocolTransport {

	private static final Logger LOG = LoggerFactory.getLogger(TelnetTerminalProtocolTransport.class);

	private TelnetClientImpl client;

	@Override
	protected int getDefaultPort() {
		return 23;
	}

	@Override
	protected boolean open(String host, int port) throws IOException {
		client = new TelnetClientImpl((VDUBuffer<?>) terminal);
		client.connect(host, port);
		in = client.getInputStream();
		out = client.getOutputStream();
		return true;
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
	public int getDefaultEOL() {
		return Terminal.EOL_CR_LF;
	}

	@Override
	public void setScreenSize(int w, int h) {
		if (isConnected()) {
			try {
				client.setScreenSize(w, h);
			} catch (IOException e) {
				LOG.warn("Failed to send the window size.", e);
			}
		}
	}

	@Override
	public String getProtocolDescription() {
		return "Telnet";
	}

	@Override
	public Object getProvider() {
		return client;
	}
}
