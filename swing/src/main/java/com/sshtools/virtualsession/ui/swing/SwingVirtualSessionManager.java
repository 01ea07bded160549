package com.sshtools.virtualsession.ui.swing;

import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionManagerListener;
import com.sshtools.virtualsession.ui.commonawt.CommonAWTVirtualSessionManagerSupport;

import javax.swing.JPanel;

/**
 * A Swing panel that holds sessions (each a component) and shows the selected one.
 */
public class SwingVirtualSessionManager extends JPanel implements VirtualSessionManager {

	private static final long serialVersionUID = 1L;

	private final CommonAWTVirtualSessionManagerSupport<SwingVirtualSessionManager> support = new CommonAWTVirtualSessionManagerSupport<>(this);

	/**
	 * The session is initialised with this manager and shown; the first session added is
	 * selected.
	 */
	@Override
	public void addVirtualSession(VirtualSession session) {
		support.addVirtualSession(session);
	}

	@Override
	public void removeVirtualSession(VirtualSession session) {
		support.removeVirtualSession(session);
	}

	public VirtualSession getSelectedVirtualSession() {
		return support.getSelectedVirtualSession();
	}

	public void setSelectedVirtualSession(VirtualSession session) {
		support.setSelectedVirtualSession(session);
	}

	@Override
	public void addVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		support.addVirtualSessionManagerListener(listener);
	}

	@Override
	public void removeVirtualSessionManagerListener(VirtualSessionManagerListener listener) {
		support.removeVirtualSessionManagerListener(listener);
	}
}
