package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.vt.VirtualTerminalComponent;

import java.awt.Component;

/**
 * A {@link VirtualTerminalComponent} that is laid out around an AWT or Swing terminal display.
 */
public interface CommonAWTVirtualTerminalComponent extends VirtualTerminalComponent {

	/**
	 * Get the AWT component to place, or <code>null</code> if there is nothing to show.
	 * 
	 * @return component
	 */
	Component getComponent();
}
