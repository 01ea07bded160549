package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.FixedSizeInMemoryBufferData;
import com.sshtools.terminal.emulation.buffer.SplitBuffer;

public class SplitBufferDataTest extends AbstractBufferDataTest {

	public static void main(String[] args) throws Exception {
		// Sizes are set on both parts before wrapping. The try-with-resources closes splitBuffer,
		// not mmbd or scrollback directly.
		var mmbd = new FixedSizeInMemoryBufferData();
		mmbd.setSize(24);
		var scrollback = new FixedSizeInMemoryBufferData();
		scrollback.setSize(50000);
		try(var splitBuffer = new SplitBuffer(mmbd, scrollback)) {
			splitBuffer.setWidth(80);
			testBuffer(splitBuffer);
		}
	}

}
