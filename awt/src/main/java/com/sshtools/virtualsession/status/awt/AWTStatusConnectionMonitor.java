/*
 * Keeps a status label's text in step with a session's connection state by listening for its
 * connect and disconnect events.
 */
package com.sshtools.virtualsession.status.awt;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;

/**
 * Shows whether a session is connected, following its connect and disconnect events.
 */
public class AWTStatusConnectionMonitor extends AWTStatusLabel {

	private static final long serialVersionUID = 1L;

	public AWTStatusConnectionMonitor(int borderType, VirtualSession session) {
		// A weight of zero means the label takes no spare width in the status bar.
		super(borderType, 0.0);
		session.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void connected(VirtualSession session) {
				setText("Connected");
			}

			@Override
			public void disconnected(VirtualSession session, Throwable cause) {
				setText("Disconnected");
			}
		});
		// The listener sees only later events, so the current state is shown straight away.
		setText(session.isConnected() ? "Connected" : "Disconnected");
	}
}
