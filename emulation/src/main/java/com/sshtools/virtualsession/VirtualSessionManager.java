package com.sshtools.virtualsession;

/**
 * Holds a number of {@link VirtualSession}s, one of which is selected.
 */
public interface VirtualSessionManager {

	void addVirtualSession(VirtualSession session);

	void removeVirtualSession(VirtualSession session);

	void addVirtualSessionManagerListener(VirtualSessionManagerListener listener);

	void removeVirtualSessionManagerListener(VirtualSessionManagerListener listener);
}
