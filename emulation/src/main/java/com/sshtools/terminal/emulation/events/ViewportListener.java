package com.sshtools.terminal.emulation.events;

import com.sshtools.terminal.emulation.util.Cell;

/**
 * Told when a viewport's contents, colours, selection or window base change.
 */
public interface ViewportListener {
	default void characterBufferChanged(ViewportEvent event) {
	}

	default void colorsChanged(ViewportEvent event) {
	}

	default void selectionChanged(Cell start, Cell end, Cell point, ViewportEvent event) {
	}

	default void windowBaseChanged(int windowBase, ViewportEvent event) {
	}
}
