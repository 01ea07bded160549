package com.sshtools.terminal.websocket;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.emulator.DECEmulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket endpoint whose emulation runs in the browser: the browser first
 * sends <code>I</code>type<code>,</code>columns<code>,</code>rows, then its
 * sizes (<code>S</code>columns<code>,</code>rows) and typed data
 * (<code>D</code>text), and is sent raw bytes as binary messages.
 * <p>
 * {@link #terminal} is for talking to the user before a connection (e.g. a
 * prompt): what is written to it goes to the browser, and what the browser
 * sends reaches its input (through {@link #onDataIn(byte[], int, int)}) until
 * the connection closes.
 */
public abstract class AbstractAnnotatedClientSideTerminalEndpoint {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractAnnotatedClientSideTerminalEndpoint.class);
	private static final byte[] END = new byte[0];

	protected Terminal terminal;
	private Session session;
	private final LinkedBlockingQueue<byte[]> input = new LinkedBlockingQueue<>();

	@OnOpen
	public void onOpen(Session session) {
		this.session = session;
		terminal = new ClientTerminal();
	}

	@OnMessage
	public void onMessage(String message) throws Exception {
		if (message.startsWith("D")) {
			var data = message.substring(1).getBytes(StandardCharsets.UTF_8);
			onDataIn(data, 0, data.length);
			return;
		}
		var args = message.substring(1).split(",");
		var n = args.length;
		var width = Integer.parseInt(args[n - 2]);
		var height = Integer.parseInt(args[n - 1]);
		terminal.setScreenSize(width, height, false);
		if (message.startsWith("I")) {
			terminal.setTerminalType(args[0]);
			onInitTerminal(args[0], width, height);
			onOpenTerminal();
		} else
			changeTerminalDimensions(width, height);
	}

	@OnClose
	public void onClose() {
		input.add(END);
	}

	/**
	 * Data typed in the browser. By default it goes to {@link #terminal}'s input.
	 *
	 * @param array data
	 * @param off   offset
	 * @param len   length
	 * @throws IOException on error
	 */
	protected void onDataIn(byte[] array, int off, int len) throws IOException {
		var b = new byte[len];
		System.arraycopy(array, off, b, 0, len);
		input.add(b);
	}

	/**
	 * Send bytes to the browser's terminal, through {@link #terminal} so its
	 * screen and recording see them too.
	 *
	 * @param buf data
	 * @param off offset
	 * @param len length
	 * @throws IOException on error
	 */
	protected void dataBlockOut(byte[] buf, int off, int len) throws IOException {
		terminal.writeBytes(buf, off, len);
	}

	/**
	 * @return the size of the blocks to send, the largest binary message the
	 *         connection takes
	 */
	protected int getBufferSize() {
		return session.getMaxBinaryMessageBufferSize();
	}

	/**
	 * The browser told its terminal type and first size.
	 *
	 * @param term   terminal type
	 * @param width  columns
	 * @param height rows
	 * @throws IOException on error
	 */
	protected abstract void onInitTerminal(String term, int width, int height) throws IOException;

	/**
	 * The terminal is initialised.
	 *
	 * @throws Exception on error
	 */
	protected abstract void onOpenTerminal() throws Exception;

	/**
	 * The browser's terminal changed its size.
	 *
	 * @param width  columns
	 * @param height rows
	 * @throws IOException on error
	 */
	protected abstract void changeTerminalDimensions(int width, int height) throws IOException;

	/*
	 * A terminal that sends what is written to it on to the browser, and reads
	 * what the browser typed. It keeps its own screen too, so its size, modes and
	 * recording work as any terminal's.
	 */
	private class ClientTerminal extends DECEmulator<VDUDisplay<?>> {
		private final InputStream in = new InputStream() {
			private byte[] buf = new byte[0];
			private int pos;

			@Override
			public int read() throws IOException {
				try {
					while (pos == buf.length && buf != END) {
						buf = input.take();
						pos = 0;
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				return buf == END ? -1 : buf[pos++] & 0xff;
			}
		};

		ClientTerminal() {
			super("xterm");
		}

		@Override
		public InputStream getTerminalInputStream() {
			return in;
		}

		@Override
		public void writeString(String string) {
			super.writeString(string);
			out(string.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		public void writeBytes(byte[] buf, int off, int len) {
			super.writeBytes(buf, off, len);
			var b = new byte[len];
			System.arraycopy(buf, off, b, 0, len);
			out(b);
		}

		@Override
		public void clearScreen() {
			super.clearScreen();
			out("\033[H\033[2J".getBytes(StandardCharsets.UTF_8));
		}

		private void out(byte[] b) {
			try {
				synchronized (session) {
					session.getBasicRemote().sendBinary(ByteBuffer.wrap(b));
				}
			} catch (IOException | RuntimeException e) {
				LOG.debug("Not sent to the browser.", e);
			}
		}
	}
}
