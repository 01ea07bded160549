/*
 * Implements all four VirtualSessionManagerListener callbacks as no-ops, so a subclass overrides
 * only the events it wants, such as selection changes.
 */
package com.sshtools.virtualsession;

/**
 * A {@link VirtualSessionManagerListener} that does nothing, to extend.
 */
public class VirtualSessionManagerAdapter implements VirtualSessionManagerListener {

	public void virtualSessionAdded(VirtualSession session) {
	}

	public void virtualSessionRemoved(VirtualSession session) {
	}

	public void virtualSessionSelected(VirtualSession session) {
	}

	public void virtualSessionDeselected(VirtualSession session) {
	}
}
