package com.sshtools.terminal.screen.output;

import com.sshtools.terminal.emulation.Terminal;

/**
 * Prints text on a terminal, as if the host sent it.
 */
public class ScreenOutput {
	protected final Terminal terminal;

	public ScreenOutput(Terminal terminal) {
		this.terminal = terminal;
	}

	public void print(String text) {
		terminal.writeString(text);
	}

	public void printNewline() {
		terminal.writeString("\r\n");
	}

	public void printStringNewline(String text) {
		terminal.writeString(text + "\r\n");
	}
}
