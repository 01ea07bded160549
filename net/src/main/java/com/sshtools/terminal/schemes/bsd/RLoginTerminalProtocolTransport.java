package com.sshtools.terminal.schemes.bsd;

import com.sshtools.terminal.emulation.Terminal;

import java.io.FilterInputStream;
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

	private boolean asked;

	@Override
	protected RLoginClient createClient() {
		return new RLoginClient() {
			@Override
			protected void _connectAction_() throws IOException {
				super._connectAction_();
				// The server asks for the window size with the urgent byte 0x80 (RFC 1282), which is
				// read in line, taken out of the stream and answered with the size.
				_socket_.setOOBInline(true);
				_input_ = new FilterInputStream(_input_) {
					byte last;

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						int n = super.read(b, off, len), k = off;
						for (int i = off; i < off + n; i++) {
							// In UTF-8 a 0x80 follows a byte of 0x80 or more; after any other it is the server's.
							if (b[i] == (byte) 0x80 && last >= 0) {
								asked = true;
								setScreenSize(terminal.getColumns(), terminal.getRows());
							} else {
								last = b[k++] = b[i];
							}
						}
						if (n > 0 && k == off)
							return read(b, off, len);
						return n < 0 ? n : k - off;
					}
				};
			}
		};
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
	}

	@Override
	public int getDefaultEOL() {
		return Terminal.EOL_DEFAULT;
	}

	/**
	 * Sends the rlogin window size message: two 0xff bytes, "ss", then rows,
	 * columns, and pixel width and height (0) as 16-bit numbers, once the server
	 * has asked for it.
	 */
	@Override
	public void setScreenSize(int w, int h) {
		if (asked) {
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
