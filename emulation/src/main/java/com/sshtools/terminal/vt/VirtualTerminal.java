package com.sshtools.terminal.vt;

import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.virtualsession.VirtualSession;

/**
 * A {@link VirtualSession} that shows a terminal emulation on a display.
 */
public interface VirtualTerminal extends VirtualSession {

	TerminalEmulation getEmulation();

	@SuppressWarnings("rawtypes")
	VDUDisplay getDisplay();
}
