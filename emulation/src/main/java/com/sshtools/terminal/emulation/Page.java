package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.placements.Placements;

/**
 * The state of a screen page: cursor position (relative to the top of the screen), window base
 * (the buffer row shown at the top of the display), the lines and the image placements.
 */
public record Page(int cursorX, int cursorY, int windowBase, BufferData data, Placements placements) {
}
