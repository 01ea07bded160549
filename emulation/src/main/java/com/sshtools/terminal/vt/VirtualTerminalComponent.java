package com.sshtools.terminal.vt;

/**
 * A component placed around a {@link VirtualTerminal}'s display, such as a
 * scroll bar.
 */
public interface VirtualTerminalComponent {

	/**
	 * Called once the component has been added to the terminal.
	 */
	void init(VirtualTerminal terminal);
}
