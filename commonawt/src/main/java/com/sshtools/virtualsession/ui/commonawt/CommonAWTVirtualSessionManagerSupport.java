package com.sshtools.virtualsession.ui.commonawt;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.AbstractVirtualSessionManager;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * Keeps the sessions of an AWT or Swing session manager: each session (a component) is a card
 * on the manager, the selected one is shown, and its title goes to the frame that holds the
 * manager.
 *
 * @param <M> the manager, a container
 */
public class CommonAWTVirtualSessionManagerSupport<M extends Container & VirtualSessionManager>
		extends AbstractVirtualSessionManager {

	private final M manager;
	private final CardLayout layout = new CardLayout();

	public CommonAWTVirtualSessionManagerSupport(M manager) {
		this.manager = manager;
		manager.setLayout(layout);
	}

	@Override
	protected VirtualSessionManager manager() {
		return manager;
	}

	@Override
	public void addVirtualSession(VirtualSession session) {
		manager.add((Component) session, String.valueOf(System.identityHashCode(session)));
		session.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void titleChanged(VirtualSession s, String title) {
				Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, manager);
				if (s == getSelectedVirtualSession() && frame != null)
					EventQueue.invokeLater(() -> frame.setTitle(title));
			}
		});
		super.addVirtualSession(session);
	}

	@Override
	public void removeVirtualSession(VirtualSession session) {
		manager.remove((Component) session);
		super.removeVirtualSession(session);
	}

	@Override
	public void setSelectedVirtualSession(VirtualSession session) {
		if (session != null)
			layout.show(manager, String.valueOf(System.identityHashCode(session)));
		super.setSelectedVirtualSession(session);
	}
}
