package com.sshtools.terminal.schemes.bsd;

import com.sshtools.terminal.emulation.Terminal;

import java.io.IOException;

import org.apache.commons.net.bsd.RLoginClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * rlogin transport: a login session on a pseudo terminal of the server. The
 * connection comes from a privileged port, so this needs root. If the server
 * does not trust this host and local user, it asks for the password itself.
 */
public class RLoginTerminalProtocolTransport extends AbstractBSDTerminalProtocolTransport<RLoginClient> {

	private static final Logger LOG = LoggerFactory.getLogger(RLoginTerminalProtocolTransport.class);

	@Override
	protected RLoginClient createClient() {
		return new RLoginClient();
	}

	@Override
	protected int getDefaultPort() {
		return RLoginClient.DEFAULT_PORT;
	}

	@Override
	protected void login(String localUser, String remoteUser) throws IOException {
		client.rlogin(localUser, remoteUser, terminal.getTerminalType());
		// The server's pseudo terminal echoes.
		terminal.setLocalEcho(false);
		// The server's request for the window size is urgent data, which a Java socket drops, so
		// the size is sent at once, as the answer to that request would be.
		out = client.getOutputStream();
		setScreenSize(terminal.getColumns(), terminal.getRows());
	}

	@Override
	public int getDefaultEOL() {
		return Terminal.EOL_DEFAULT;
	}

	/**
	 * Sends the rlogin window size message: two 0xff bytes, "ss", then rows,
	 * columns, and pixel width and height (0) as 16-bit numbers.
	 */
	@Override
	public void setScreenSize(int w, int h) {
		if (out != null) {
			try {
				out.write(new byte[] { (byte) 0xff, (byte) 0xff, 's', 's', (byte) (h >> 8), (byte) h, (byte) (w >> 8),
						(byte) w, 0, 0, 0, 0 });
				out.flush();
			} catch (IOException e) {
				LOG.warn("Failed to send the window size.", e);
			}
		}
	}

	@Override
	public String getProtocolDescription() {
		return "RLogin";
	}
}
