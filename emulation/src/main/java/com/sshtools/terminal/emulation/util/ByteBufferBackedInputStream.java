/*
 * Wraps a ByteBuffer as an InputStream whose reads move the buffer's own position forward.
 */
package com.sshtools.terminal.emulation.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a {@link ByteBuffer}, advancing its position.
 */
public class ByteBufferBackedInputStream extends InputStream {
	private final ByteBuffer buffer;

	public ByteBufferBackedInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		// Masking keeps byte 0xff as 255, apart from the -1 end marker.
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length read returns 0 even at the end, as InputStream requires.
		if (!buffer.hasRemaining())
			return len == 0 ? 0 : -1;
		len = Math.min(len, buffer.remaining());
		buffer.get(b, off, len);
		return len;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
