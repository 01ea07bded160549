package com.sshtools.virtualsession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the sessions, the selected one and the listeners for a
 * {@link VirtualSessionManager}; toolkit managers extend it and show the
 * sessions.
 */
public abstract class AbstractVirtualSessionManager implements VirtualSessionManager {

	private final List<VirtualSession> sessions = new ArrayList<>();
	private final List<VirtualSessionManagerListener> listeners = new CopyOnWriteArrayList<>();
	private VirtualSession selected;

	/**
	 * The session is initialised with this manager, and the first session
	 * added is selected.
	 */
	@Override
	public void addVirtualSession(VirtualSession session) {
		sessions.add(session);
		session.init(manager());
		for (VirtualSessionManagerListener l : listeners)
			l.virtualSessionAdded(session);
		if (selected == null)
			setSelectedVirtualSession(session);
	}

	/**
	 * Removing the selected session deselects it and selects the first one
	 * left, if any.
	 */
	@Override
	public void removeVirtualSession(VirtualSession session) {
		if (!sessions.remove(session))
			return;
		if (session == selected)
			setSelectedVirtualSession(sessions.isEmpty() ? null : sessions.get(0));
		for (VirtualSessionManagerListener l : listeners)
			l.virtualSessionRemoved(session);
	}

	/**
	 * @return the manager the sessions are initialised with: this one, unless it
	 *         keeps the sessions for another
	 */
	protected VirtualSessionManager manager() {
		return this;
	}

	public List<VirtualSession> getVirtualSessions() {
		return Collections.unmodifiableList(sessions);
	}

	public VirtualSession getSelectedVirtualSession() {
		return selected;
	}

	/**
	 * The old selection, if any, is deselected before the new one is selected.
	 */
	public void setSelectedVirtualSession(VirtualSession session) {
		if (session == selected)
			return;
		VirtualSession old = selected;
		selected = session;
		if (old != null)
			for (VirtualSessionManagerListener l : listeners)
				l.virtualSessionDeselected(old);
		if (session != null)
			for (VirtualSessionManagerListener l : listeners)
				l.virtualSessionSelected(session);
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
