package com.sshtools.terminal.vt;

import com.sshtools.virtualsession.VirtualSessionListener;

/**
 * Listens to a {@link VirtualTerminal}, which also reports size changes.
 */
public interface VirtualTerminalListener extends VirtualSessionListener {

	/**
	 * @param remote true if the remote side asked for the new size
	 */
	void screenResized(VirtualTerminal terminal, int width, int height, boolean remote);
}
