package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.FixedSizeInMemoryBufferData;
import com.sshtools.terminal.emulation.buffer.SplitBuffer;

public class SplitBufferDataTest extends AbstractBufferDataTest {

	public static void main(String[] args) throws Exception {
		// Sizes are set on both parts before wrapping. The try-with-resources closes splitBuffer,
		// not screen or scrollback directly.
		var screen = new FixedSizeInMemoryBufferData();
		screen.setSize(24);
		var scrollback = new FixedSizeInMemoryBufferData();
		scrollback.setSize(50000);
		try(var splitBuffer = new SplitBuffer(screen, scrollback)) {
			splitBuffer.setWidth(80);
			testBuffer(splitBuffer);
		}
	}

}
