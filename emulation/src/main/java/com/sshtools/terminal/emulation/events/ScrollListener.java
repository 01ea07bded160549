/*
 * Receives each ScrollEvent fired by whatever it is registered with.
 */
package com.sshtools.terminal.emulation.events;

public interface ScrollListener {
	void scrollEvent(ScrollEvent evt);
}
