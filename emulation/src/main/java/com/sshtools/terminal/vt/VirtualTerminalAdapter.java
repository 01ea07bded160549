/*
 * Gives empty bodies for every VirtualTerminalListener callback, including those inherited from
 * VirtualSessionListener, so a subclass overrides only the events it needs.
 */
package com.sshtools.terminal.vt;

import com.sshtools.virtualsession.VirtualSession;

/**
 * A {@link VirtualTerminalListener} that does nothing, to extend.
 */
public class VirtualTerminalAdapter implements VirtualTerminalListener {

	public void connected(VirtualSession session) {
	}

	public void disconnected(VirtualSession session, Throwable cause) {
	}

	public void titleChanged(VirtualSession session, String title) {
	}

	public void dataSent(VirtualSession session, byte[] data, int len) {
	}

	public void dataReceived(VirtualSession session, byte[] data, int len) {
	}

	/**
	 * This is the only callback declared by VirtualTerminalListener itself rather than
	 * VirtualSessionListener.
	 */
	public void screenResized(VirtualTerminal terminal, int width, int height, boolean remote) {
	}
}
