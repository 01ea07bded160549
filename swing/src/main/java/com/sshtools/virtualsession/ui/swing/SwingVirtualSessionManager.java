package com.sshtools.virtualsession.ui.swing;

import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerListener;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A Swing panel that holds sessions (each a component) and shows the selected one.
 */
public class SwingVirtualSessionManager extends JPanel implements VirtualSessionManager {

	private static final long serialVersionUID = 1L;

	private List<VirtualSession> sessions = new ArrayList<>();
	private List<VirtualSessionManagerListener> listeners = new CopyOnWriteArrayList<>();
	private CardLayout layout = new CardLayout();
	private VirtualSession selected;

	public SwingVirtualSessionManager() {
		setLayout(layout);
	}

	/**
	 * The session is initialised with this manager and shown; the first session added is
	 * selected.
	 */
	@Override
	public void addVirtualSession(VirtualSession session) {
		sessions.add(session);
		add((Component) session, String.valueOf(System.identityHashCode(session)));
		session.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void titleChanged(VirtualSession s, String title) {
				Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, SwingVirtualSessionManager.this);
				if (s == selected && frame != null)
					EventQueue.invokeLater(() -> frame.setTitle(title));
			}
		});
		session.init(this);
		for (VirtualSessionManagerListener l : listeners)
			l.virtualSessionAdded(session);
		if (selected == null)
			setSelectedVirtualSession(session);
	}

	@Override
	public void removeVirtualSession(VirtualSession session) {
		if (!sessions.remove(session))
			return;
		remove((Component) session);
		if (session == selected)
			setSelectedVirtualSession(sessions.isEmpty() ? null : sessions.get(0));
		for (VirtualSessionManagerListener l : listeners)
			l.virtualSessionRemoved(session);
	}

	public VirtualSession getSelectedVirtualSession() {
		return selected;
	}

	public void setSelectedVirtualSession(VirtualSession session) {
		if (session == selected)
			return;
		VirtualSession old = selected;
		selected = session;
		if (old != null)
			for (VirtualSessionManagerListener l : listeners)
				l.virtualSessionDeselected(old);
		if (session != null) {
			layout.show(this, String.valueOf(System.identityHashCode(session)));
			for (VirtualSessionManagerListener l : listeners)
				l.virtualSessionSelected(session);
		}
	}

	@Override
	public void addVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		listeners.remove(listener);
	}
}
