/*
 * Checks the byte paths between a host and the emulator. An IOStreamConnector copies either a host
 * stream into the emulator's output stream or the emulator's input stream out to the host, and
 * tells listeners about each block and about closing. End of line settings and LNM change what
 * Enter sends, the output settings change how CR and LF move the cursor, and local echo shows
 * typed text on screen while still sending it.
 */
package com.sshtools.terminal.emulation;

import static com.sshtools.terminal.emulation.EmulatorTest.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Bytes between a host and the emulator: connectors, end of line modes and local echo.
 */
public class StreamsTest {

	@Test
	void testConnectors() throws Exception {
		var e = new DECEmulator<>();
		var host = new PipedOutputStream();
		var closed = new CountDownLatch(1);
		var received = new ByteArrayOutputStream();
		var rx = new IOStreamConnector();
		rx.setReadTimeout(10);
		rx.addListener(new IOStreamConnector.IOStreamConnectorListener() {
			@Override
			public void dataTransfered(byte[] data, int len) {
				received.write(data, 0, len);
			}

			@Override
			public void connectorClosed(IOStreamConnector connector) {
				closed.countDown();
			}
		});
		rx.connect(new PipedInputStream(host), e.getTerminalOutputStream());
		host.write("hello\r\n\033[1mworld".getBytes(StandardCharsets.UTF_8));
		host.close();
		// Closing the host end of the pipe ends the copy, and the close notice releases the latch.
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		assertEquals("hello\r\n\033[1mworld", received.toString(StandardCharsets.UTF_8));
		// The bytes also reached the screen: the bold SGR is applied rather than printed, and
		// "world" is on row 1.
		assertEquals("world", row(e, 1));

		/* Keys to the host until closed; then they stay in the terminal */
		var toHost = new ByteArrayOutputStream();
		var tx = new IOStreamConnector();
		tx.connect(e.getTerminalInputStream(), toHost);
		e.keyPressed(new VDUInputEvent(null, "ls", 0), false);
		// Polls for up to 2 seconds (100 times 20 ms) until both bytes arrive.
		for (var i = 0; i < 100 && toHost.size() < 2; i++)
			Thread.sleep(20);
		assertEquals("ls", toHost.toString(StandardCharsets.UTF_8));
		tx.close();
		Thread.sleep(100);
		e.keyPressed(new VDUInputEvent(null, "x", 0), false);
		Thread.sleep(100);
		// After close, the key's byte stays queued in the terminal input stream.
		assertEquals(1, e.getTerminalInputStream().available());
	}

	@Test
	void testEndOfLineModesAndLocalEcho() throws Exception {
		var e = new DECEmulator<>();
		var in = e.getTerminalInputStream();
		e.setInputEOL(Terminal.EOL_CR_LF);
		// With CR LF as the input end of line, Enter sends CR LF.
		e.keyPressed(new VDUInputEvent(VDUKeyEvent.ENTER, "\r", 0), false);
		e.setInputEOL(Terminal.EOL_DEFAULT);
		e.writeString("\033[20h");
		// With LNM set by \033[20h Enter also sends CR LF, and \033[20l returns it to CR alone.
		e.keyPressed(new VDUInputEvent(VDUKeyEvent.ENTER, null, 0), false);
		e.writeString("\033[20l");
		e.keyPressed(new VDUInputEvent(VDUKeyEvent.ENTER, null, 0), false);
		assertEquals("\r\n\r\n\r", EmulatorTest.sent(in));

		e.setOutputEOL(Terminal.EOL_CR);
		// With CR as the output end of line, a CR also moves to the next row.
		e.writeString("one\rtwo");
		assertEquals("one", row(e, 0));
		assertEquals("two", row(e, 1));
		e.setOutputEOL(Terminal.EOL_LF);
		// With LF as the output end of line, an LF also returns to column 0, so "three" starts row
		// 2.
		e.writeString("\nthree");
		assertEquals("three", row(e, 2));

		e.setLocalEcho(true);
		e.keyPressed(new VDUInputEvent(null, "hi", 0), false);
		e.keyPressed(new VDUInputEvent(VDUKeyEvent.ENTER, null, 0), false);
		// Local echo writes "hi" after "three" and Enter moves the cursor to row 3, while the same
		// bytes still go to the host.
		assertEquals("threehi", row(e, 2));
		assertEquals(3, e.getPage().cursorY());
		assertEquals("hi\r", EmulatorTest.sent(in));
	}
}
