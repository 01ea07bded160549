package com.sshtools.terminal.emulation;

/**
 * A surface that soft font glyphs are drawn on, in the current foreground colour.
 */
public interface VDUCharacterCanvas {
	void fillRect(int x, int y, int width, int height);
}
