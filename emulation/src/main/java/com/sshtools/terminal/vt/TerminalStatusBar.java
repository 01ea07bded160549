package com.sshtools.terminal.vt;

import com.sshtools.virtualsession.ui.VirtualSessionComponent;

/**
 * A status bar shown with the sessions of a manager.
 */
public interface TerminalStatusBar extends VirtualSessionComponent {
}
