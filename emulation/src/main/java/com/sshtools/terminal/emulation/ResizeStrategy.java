package com.sshtools.terminal.emulation;

/**
 * What a display does when its size changes: nothing, scale the font to keep the rows and
 * columns, or change the rows and columns to fit.
 */
public enum ResizeStrategy {
	NONE, FONT, SCREEN
}
