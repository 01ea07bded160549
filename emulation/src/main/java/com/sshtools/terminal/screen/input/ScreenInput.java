package com.sshtools.terminal.screen.input;

import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.output.ScreenOutput;

/**
 * A {@link ConsoleReader} under its older name.
 */
public class ScreenInput extends ConsoleReader {

	public ScreenInput(Terminal terminal) {
		super(terminal);
	}

	/**
	 * The output of the same terminal.
	 *
	 * @return output
	 */
	public ScreenOutput getOutput() {
		return this;
	}
}
