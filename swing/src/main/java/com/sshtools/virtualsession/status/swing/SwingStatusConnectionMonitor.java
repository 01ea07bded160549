/*
 * Shows whether the manager's selected session is connected. Selecting a session attaches one
 * shared listener to it and shows its current state. Deselecting detaches that listener and shows
 * Disconnected. Text changes go through invokeLater, so a caller on any thread updates the label
 * on the Swing event thread.
 */
package com.sshtools.virtualsession.status.swing;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;

import javax.swing.SwingUtilities;

/**
 * Shows whether the selected session of a manager is connected, following its connect and
 * disconnect events.
 */
public class SwingStatusConnectionMonitor extends SwingStatusLabel {

	private static final long serialVersionUID = 1L;

	/**
	 * The same instance is added on selection and removed on deselection, so
	 * removeVirtualSessionListener receives the same object that was added.
	 */
	private VirtualSessionListener listener = new VirtualTerminalAdapter() {
		@Override
		public void connected(VirtualSession session) {
			showConnected(true);
		}

		@Override
		public void disconnected(VirtualSession session, Throwable cause) {
			showConnected(false);
		}
	};

	public SwingStatusConnectionMonitor(VirtualSessionManager manager) {
		// The label starts as "Disconnected" with weight 0.0 until a session is selected.
		super("Disconnected", 0.0);
		manager.addVirtualSessionManagerListener(new VirtualSessionManagerAdapter() {
			@Override
			public void virtualSessionSelected(VirtualSession session) {
				session.addVirtualSessionListener(listener);
				showConnected(session.isConnected());
			}

			@Override
			public void virtualSessionDeselected(VirtualSession session) {
				session.removeVirtualSessionListener(listener);
				showConnected(false);
			}
		});
	}

	private void showConnected(boolean connected) {
		SwingUtilities.invokeLater(() -> setText(connected ? "Connected" : "Disconnected"));
	}
}
