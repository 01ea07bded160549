/*
 * Serves a viewport's values from fields fixed at construction, so a painter reads the same sizes,
 * page, colours, modes, cursor and selection state throughout a paint even if the emulator moves
 * on. Only getBufferLock and setScreenSize reach the live emulator; every other getter returns
 * what the constructor was given.
 */
package com.sshtools.terminal.emulation.emulator;

import com.sshtools.terminal.emulation.Colors;
import com.sshtools.terminal.emulation.Modes;
import com.sshtools.terminal.emulation.Page;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.util.Cell;

import java.util.Set;

/**
 * A copy of an emulator's viewport for painting: the page data holds the displayed rows only
 * (row 0 is the top of the display), and the cursor and selection rows are display rows.
 */
final class ViewportCopy<D extends VDUDisplay<?>> implements Viewport<D, Modes> {
	/**
	 * Kept only for the buffer lock and for resizing.
	 */
	private final DECEmulator<D> emulator;
	private final D display;
	private final int columns, rows, displayRows;
	private final Page page;
	private final Colors colors;
	private final Modes modes;
	private final boolean fullUpdate, cursorOn, blinkOn, swapColors, selected, verticalSelection;
	/**
	 * Held as passed in; the constructor makes no copy of this set or of the page.
	 */
	private final Set<Integer> updates;
	private final Cell selectBegin, selectEnd;

	/**
	 * Many parameters share a type, so swapping two booleans or two ints here compiles but reports
	 * the wrong state.
	 */
	ViewportCopy(DECEmulator<D> emulator, D display, int columns, int rows, int displayRows, Page page,
			Colors colors, Modes modes, boolean fullUpdate, Set<Integer> updates, boolean cursorOn, boolean blinkOn,
			boolean swapColors, boolean selected, boolean verticalSelection, Cell selectBegin, Cell selectEnd) {
		this.emulator = emulator;
		this.display = display;
		this.columns = columns;
		this.rows = rows;
		this.displayRows = displayRows;
		this.page = page;
		this.colors = colors;
		this.modes = modes;
		this.fullUpdate = fullUpdate;
		this.updates = updates;
		this.cursorOn = cursorOn;
		this.blinkOn = blinkOn;
		this.swapColors = swapColors;
		this.selected = selected;
		this.verticalSelection = verticalSelection;
		this.selectBegin = selectBegin;
		this.selectEnd = selectEnd;
	}

	@Override
	public D getDisplay() {
		return display;
	}

	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public int getDisplayRows() {
		return displayRows;
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public Colors getColors() {
		return colors;
	}

	@Override
	public Modes getModes() {
		return modes;
	}

	@Override
	public Object getBufferLock() {
		// This is the live emulator's lock, not a captured value, so holding it blocks whatever
		// else synchronizes on that lock.
		return emulator.getBufferLock();
	}

	@Override
	public boolean isFullUpdate() {
		return fullUpdate;
	}

	@Override
	public Set<Integer> getUpdates() {
		return updates;
	}

	@Override
	public boolean isCursorOn() {
		return cursorOn;
	}

	@Override
	public boolean isBlinkOn() {
		return blinkOn;
	}

	@Override
	public boolean isSwapColors() {
		return swapColors;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public boolean isVerticalSelection() {
		return verticalSelection;
	}

	@Override
	public Cell getSelectBegin() {
		return selectBegin;
	}

	@Override
	public Cell getSelectEnd() {
		return selectEnd;
	}

	/**
	 * Resizes the emulator the copy was taken from.
	 */
	@Override
	public void setScreenSize(int columns, int rows, boolean remote) {
		// The copy's own columns and rows are final and keep their captured values after the
		// resize.
		emulator.setScreenSize(columns, rows, remote);
	}
}
