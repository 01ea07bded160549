/*
 * Keeps a status label showing the size of whichever session is selected. On selection, a resize
 * listener is attached to that session and the text is refreshed at once. On deselection, the
 * listener is detached and the label is blanked. Only the selected session's resizes therefore
 * change the text.
 */
package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;
import com.sshtools.virtualsession.status.swing.SwingStatusLabel;

import javax.swing.SwingUtilities;

/**
 * Shows the selected session's size as columns x rows, for example "80x24".
 */
public class SwingStatusScreenSizeMonitor extends SwingStatusLabel {

	private static final long serialVersionUID = 1L;

	private VirtualTerminalAdapter screenSizeListener = new VirtualTerminalAdapter() {
		@Override
		public void screenResized(VirtualTerminal terminal, int w, int h, boolean remote) {
			// The w and h arguments are not used; the size is read again from the terminal's
			// emulation.
			setSizeText(terminal);
		}
	};

	public SwingStatusScreenSizeMonitor(VirtualSessionManager terminal) {
		// Six spaces act as a blank placeholder, and the same text is put back on deselection.
		super("      ", 0.2);
		terminal.addVirtualSessionManagerListener(new VirtualSessionManagerAdapter() {
			@Override
			public void virtualSessionSelected(VirtualSession session) {
				session.addVirtualSessionListener(screenSizeListener);
				// Each selected session must be a VirtualTerminal, or this cast throws
				// ClassCastException.
				setSizeText((VirtualTerminal) session);
			}

			@Override
			public void virtualSessionDeselected(VirtualSession session) {
				session.removeVirtualSessionListener(screenSizeListener);
				SwingUtilities.invokeLater(() -> setText("      "));
			}
		});
	}

	private void setSizeText(VirtualTerminal terminal) {
		// The text is built on the calling thread, while setText is posted to the Swing event
		// thread.
		String text = terminal.getEmulation().getColumns() + "x" + terminal.getEmulation().getRows();
		SwingUtilities.invokeLater(() -> setText(text));
	}
}
