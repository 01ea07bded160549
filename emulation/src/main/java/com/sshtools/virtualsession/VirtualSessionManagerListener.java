package com.sshtools.virtualsession;

/**
 * Told when sessions are added to, removed from or selected in a
 * {@link VirtualSessionManager}.
 */
public interface VirtualSessionManagerListener {

	void virtualSessionAdded(VirtualSession session);

	void virtualSessionRemoved(VirtualSession session);

	void virtualSessionSelected(VirtualSession session);

	void virtualSessionDeselected(VirtualSession session);
}
