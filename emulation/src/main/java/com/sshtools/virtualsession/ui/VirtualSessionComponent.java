package com.sshtools.virtualsession.ui;

import com.sshtools.virtualsession.VirtualSessionManager;

/**
 * A component shown with the sessions of a {@link VirtualSessionManager}.
 */
public interface VirtualSessionComponent {

	void init(VirtualSessionManager manager);

	VirtualSessionManager getTerminalDisplay();
}
