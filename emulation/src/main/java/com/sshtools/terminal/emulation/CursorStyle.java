package com.sshtools.terminal.emulation;

/**
 * How a display draws the text cursor.
 */
public enum CursorStyle {
	BLOCK, LINE, BAR
}
