package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.vt.VirtualTerminal;

/**
 * A {@link VirtualTerminal} whose display is an AWT (or Swing) component and which takes
 * {@link CommonAWTVirtualTerminalComponent}s around its display.
 */
public interface CommonAWTVirtualTerminal extends VirtualTerminal {
}
