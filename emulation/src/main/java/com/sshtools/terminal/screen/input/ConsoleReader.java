package com.sshtools.terminal.screen.input;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.output.ScreenOutput;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads lines typed on a terminal that is not connected to a host: the keys are read from the
 * terminal's input stream and echoed, with backspace editing.
 */
public class ConsoleReader extends ScreenOutput {

	public ConsoleReader(Terminal terminal) {
		super(terminal);
	}

	/**
	 * Print a prompt, then read a line (without its end).
	 *
	 * @param prompt prompt or <code>null</code>
	 * @return line
	 * @throws IOException if the input ends or fails
	 */
	public String readLine(String prompt) throws IOException {
		if (prompt != null)
			print(prompt);
		var in = terminal.getTerminalInputStream();
		var end = terminal.getInputEOL() == Terminal.EOL_LF ? '\n' : '\r';
		var line = new StringBuilder();
		while (true) {
			var b = in.read();
			if (b == -1)
				throw new EOFException();
			if (b == end) {
				printNewline();
				return line.toString();
			} else if (b == 8 || b == 127) {
				if (line.length() > 0) {
					line.setLength(line.length() - (Character.isLowSurrogate(line.charAt(line.length() - 1)) ? 2 : 1));
					print("\b \b");
				}
			} else if (b == 27) {
				/* Skip an escape sequence, e.g. a cursor key */
				b = in.read();
				if (b == '[' || b == 'O') {
					do
						b = in.read();
					while (b != -1 && (b < 0x40 || b > 0x7e));
				}
			} else if (b >= 32) {
				/* The continuation bytes of a UTF-8 sequence */
				var bytes = new byte[b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : b >= 0xc0 ? 2 : 1];
				bytes[0] = (byte) b;
				for (var i = 1; i < bytes.length; i++)
					bytes[i] = (byte) in.read();
				var s = new String(bytes, StandardCharsets.UTF_8);
				line.append(s);
				print(s);
			}
		}
	}
}
