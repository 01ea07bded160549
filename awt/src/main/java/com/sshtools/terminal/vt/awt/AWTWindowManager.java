/*
 * Builds the shared AWT window manager from a terminal panel and that panel's own viewport.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.commonawt.CommonAWTWindowManager;

public class AWTWindowManager extends CommonAWTWindowManager {
	public AWTWindowManager(AWTTerminalPanel panel) {
		super(panel, panel.getViewport());
	}
}
