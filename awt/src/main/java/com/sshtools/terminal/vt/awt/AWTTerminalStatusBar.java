/*
 * A status bar that records the virtual session manager given to init and returns it from
 * getTerminalDisplay; the result is null until init runs.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.TerminalStatusBar;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.status.awt.AWTStatusBar;

public class AWTTerminalStatusBar extends AWTStatusBar implements TerminalStatusBar {
	private VirtualSessionManager display;

	public AWTTerminalStatusBar() {
	}

	public void init(VirtualSessionManager display) {
		this.display = display;
	}

	public VirtualSessionManager getTerminalDisplay() {
		return display;
	}
}
