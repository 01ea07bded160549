/*
 * Starts a real shell through the native transport and checks, by running stty size in it, that
 * the pty first reports the emulation's rows and columns and then follows setScreenSize. The shell
 * is driven by writing to the transport's output stream and scanning its input stream for each
 * reply.
 */
package com.sshtools.terminal.schemes.exe;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.TerminalEmulation;

import java.io.InputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class NativeTerminalProtocolTransportTest {

	@Test
	void ptyHasTerminalSizeAndFollowsSetScreenSize() throws Exception {
		ConnectionManager.getInstance().registerSchemeHandler(new NativeSchemeHandler());
		var emulation = new TerminalEmulation<>("vt320");
		// A native URI with an empty path makes connect start a default shell, bash first and then
		// sh.
		var profile = new ResourceProfile<>(new URI("native:"));
		var transport = (NativeTerminalProtocolTransport) profile.createProfileTransport();
		// init must come before connect, because connect reads TERM and the starting size from the
		// emulation.
		transport.init(emulation);
		assertTrue(transport.connect(profile, null));
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				var out = transport.getOutputStream();
				out.write("stty size\r".getBytes());
				out.flush();
				waitFor(transport.getInputStream(), emulation.getRows() + " " + emulation.getColumns());
				// setScreenSize takes width then height, but stty prints rows then columns, so 100
				// by 30 is expected back as 30 100.
				transport.setScreenSize(100, 30);
				out.write("stty size\r".getBytes());
				out.flush();
				waitFor(transport.getInputStream(), "30 100");
			});
		} finally {
			// Disconnecting in finally destroys the shell even when an assertion or the timeout
			// fails.
			transport.disconnect();
		}
	}

	/**
	 * Reads until the text shows up on a line of its own and throws if the stream ends first; if
	 * the text never arrives it blocks, which the 20 second timeout bounds.
	 */
	private static void waitFor(InputStream in, String text) throws Exception {
		var got = new StringBuilder();
		var buf = new byte[1024];
		/* The typed command is echoed first, so look for the text on a line of its own */
		while (!got.toString().matches("(?s).*[\r\n]" + text + "\r?\n.*")) {
			var r = in.read(buf);
			if (r == -1)
				throw new IllegalStateException("Ended before '" + text + "': " + got);
			got.append(new String(buf, 0, r));
		}
	}
}
