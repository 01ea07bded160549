package com.sshtools.terminal.emulation;

import java.io.OutputStream;

/**
 * Bytes written here are shown by a terminal as if the host sent them.
 */
public class TerminalOutputStream extends OutputStream {
	/** Normal output of the host. */
	public final static int OUTPUT = 0;
	/** Error output of the host. */
	public final static int ERROR = 1;

	private final Terminal terminal;
	private final int type;

	public TerminalOutputStream(Terminal terminal, int type) {
		this.terminal = terminal;
		this.type = type;
	}

	/**
	 * {@link #OUTPUT} or {@link #ERROR}.
	 */
	public int getType() {
		return type;
	}

	@Override
	public void write(int b) {
		terminal.writeBytes(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		terminal.writeBytes(b, off, len);
	}
}
