package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.util.Cell;

import java.util.Set;

/**
 * What a display needs to paint a terminal: its size, page, colours, modes, cursor, blink and
 * selection state, and the rows changed since the last copy.
 *
 * @param <D> display type
 * @param <M> modes type
 */
public interface Viewport<D extends VDUDisplay<?>, M extends Modes> {
	D getDisplay();

	int getColumns();

	int getRows();

	/**
	 * The number of rows of the display that hold buffer lines.
	 */
	int getDisplayRows();

	Page getPage();

	Colors getColors();

	M getModes();

	/**
	 * The lock to hold while reading or changing the viewport.
	 */
	Object getBufferLock();

	boolean isFullUpdate();

	/**
	 * Display rows changed since the last copy.
	 */
	Set<Integer> getUpdates();

	boolean isCursorOn();

	boolean isBlinkOn();

	boolean isSwapColors();

	boolean isSelected();

	boolean isVerticalSelection();

	Cell getSelectBegin();

	Cell getSelectEnd();

	void setScreenSize(int columns, int rows, boolean remote);
}
