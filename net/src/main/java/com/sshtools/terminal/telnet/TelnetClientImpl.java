/*
 * Connects a Commons Net telnet client to a terminal VDUBuffer so that negotiation drives the
 * buffer's behaviour. The constructor registers the object as its own notification handler and
 * installs option handlers: terminal type, window size and carriage return only when a buffer is
 * given, echo and suppress-go-ahead always. Remote negotiations then switch the buffer's local
 * echo and output end-of-line. Received data passes through a filter that drops Data Mark bytes,
 * and window size updates are sent as raw subnegotiations.
 */
package com.sshtools.terminal.telnet;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.VDUBuffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.apache.commons.net.DefaultSocketFactory;
import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TelnetCommand;
import org.apache.commons.net.telnet.TelnetNotificationHandler;
import org.apache.commons.net.telnet.TelnetOption;
import org.apache.commons.net.telnet.TelnetOptionHandler;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

public class TelnetClientImpl extends TelnetClient implements TelnetNotificationHandler {
	private VDUBuffer<?> buffer;
	private InputStream in = null;

	public TelnetClientImpl(VDUBuffer<?> buffer) {
		this.buffer = buffer;
		setSocketFactory(new DefaultSocketFactory());
		registerNotifHandler(this);
		try {
			// Both checked exceptions from option registration become IllegalArgumentException, so
			// construction either installs every handler or fails.
			addOptionHandlers();		
		} catch (InvalidTelnetOptionException e) {
			throw new IllegalArgumentException("Failed to add option handles.", e);
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to add option handles.", e);
		}
		// Local echo starts off and is only turned on when the server answers WONT ECHO.
		if (!Objects.isNull(buffer))
			buffer.setLocalEcho(false);
	}

	public TelnetClientImpl() {
		this(null);
	}

	@Override
	public InputStream getInputStream() {
		// The wrapper is created on the first call and cached, so later calls return the same
		// filtered stream.
		if (in == null)
			in = new FilterDMStream(super.getInputStream());
		return in;
	}

	public void sendData(byte[] data, int off, int len) throws IOException {
		OutputStream out = getOutputStream();
		out.write(data, off, len);
		out.flush();
	}

	public void sendSubNeg(int[] data) throws IOException {
		// Writes straight to the underlying _output_ stream rather than getOutputStream(), so the
		// IAC framing bytes go out as commands; each int is written as one byte.
		_output_.write(TelnetCommand.IAC);
		_output_.write(TelnetCommand.SB);
		for (int i = 0; i < data.length; i++)
			_output_.write(data[i]);
		_output_.write(TelnetCommand.IAC);
		_output_.write(TelnetCommand.SE);
		_output_.flush();
	}

	public void setScreenSize(int cols, int rows) throws IOException {
		// For 80 columns and 24 rows this sends IAC SB WINDOW_SIZE 0 80 0 24 IAC SE, with a zero
		// high byte for each dimension.
		sendSubNeg(new int[] { TelnetOption.WINDOW_SIZE, 0, cols, 0, rows });
	}

	public void receivedNegotiation(int negotiation_code, int option_code) {
		// With no buffer every negotiation is ignored.
		if (!Objects.isNull(buffer)) {
			if (negotiation_code == TelnetNotificationHandler.RECEIVED_DO) {
				if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
					buffer.setOutputEOL(Terminal.EOL_LF);
				}
			}
			else if (negotiation_code == TelnetNotificationHandler.RECEIVED_DONT) {
				if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
					buffer.setOutputEOL(Terminal.EOL_DEFAULT);
				}
			}
			else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WILL) {
				if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
					// DO and WONT for carriage-return handling select EOL_LF, while DONT and WILL
					// restore EOL_DEFAULT.
					buffer.setOutputEOL(Terminal.EOL_DEFAULT);
				} else if (option_code == TelnetOption.ECHO) {
					// The server will echo, so characters are not echoed locally as well.
					buffer.setLocalEcho(false);
				}
			}
			else if (negotiation_code == TelnetNotificationHandler.RECEIVED_WONT) {
				if (option_code == TelnetOption.NEGOTIATE_CARRIAGE_RETURN) {
					buffer.setOutputEOL(Terminal.EOL_LF);
				} else if (option_code == TelnetOption.ECHO) {
					buffer.setLocalEcho(true);
				}
			}
		}
	}

	protected void addOptionHandlers() throws InvalidTelnetOptionException, IOException {
		if(!Objects.isNull(buffer)) {			
			TerminalTypeOptionHandler ttopt = new TerminalTypeOptionHandler(buffer.getTerminalType(), false, false, true, false);
			NAWSOptionsHandler nawopt = new NAWSOptionsHandler(buffer.getColumns(), buffer.getRows());
			// Carriage-return handling is accepted locally only when the buffer's output EOL is
			// not EOL_LF.
			CROptionsHandler cropt = new CROptionsHandler(buffer.getOutputEOL() != Terminal.EOL_LF);
			addOptionHandler(ttopt);
			addOptionHandler(nawopt);
			addOptionHandler(cropt);
		}
		// Arguments are initlocal, initremote, acceptlocal, acceptremote, so only a remote echo
		// offer is accepted.
		EchoOptionHandler echoopt = new EchoOptionHandler(false, false, false, true);
		SuppressGAOptionHandler gaopt = new SuppressGAOptionHandler(true, true, true, true);		
		addOptionHandler(echoopt);
		addOptionHandler(gaopt);
	}

	class CROptionsHandler extends TelnetOptionHandler {
		public CROptionsHandler(boolean cr) {
			// The cr flag is passed in the initremote position; no subnegotiation data is ever
			// produced for this option.
			super(TelnetOption.NEGOTIATE_CARRIAGE_RETURN, false, cr, false, false);
		}

		public int[] answerSubnegotiation(int[] suboptionData, int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			return null;
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}
	}

	/**
	 * Strips Data Mark bytes from the incoming stream.
	 */
	class FilterDMStream extends FilterInputStream {
		FilterDMStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int r = super.read();
			// Skips any run of Data Mark bytes; end of stream (-1) passes through unchanged.
			while (r == TelnetCommand.DM) {
				r = super.read();
			}
			return r;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			len = super.read(b, off, len);
			if (len == -1)
				return -1;
			// Keeps non-DM bytes in order: a read of A, DM, B puts A and B at off and off+1 and
			// returns 2, and a read of only DM bytes returns 0.
			byte[] kept = new byte[len];
			int keptLength = 0;
			for (int i = off; i < off + len; i++) {
				if (b[i] != (byte) TelnetCommand.DM)
					kept[keptLength++] = b[i];
			}
			System.arraycopy(kept, 0, b, off, keptLength);
			return keptLength;
		}
	}

	class NAWSOptionsHandler extends TelnetOptionHandler {
		/**
		 * Width and height are fixed when the handler is built; later resizes must go through
		 * setScreenSize.
		 */
		private int height;

		private int width;

		public NAWSOptionsHandler(int w, int h) {
			// initlocal is true, so the client offers window size itself and sends the stored
			// dimensions once the option is enabled.
			super(TelnetOption.WINDOW_SIZE, true, false, false, false);
			width = w;
			height = h;
		}

		public int[] answerSubnegotiation(int[] suboptionData, int suboptionLength) {
			return null;
		}

		public int[] startSubnegotiationLocal() {
			return new int[] { TelnetOption.WINDOW_SIZE, 0, width, 0, height };
		}

		public int[] startSubnegotiationRemote() {
			return null;
		}
	}
}
