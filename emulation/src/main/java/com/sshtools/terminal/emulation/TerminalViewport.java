package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.emulator.PointerShapes;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.util.Cell;

import java.util.Optional;

/**
 * The live viewport of an emulator, as a display drives it.
 *
 * @param <D> display type
 * @param <M> modes type
 * @param <V> type of the copies {@link #viewportCopy()} makes
 */
public interface TerminalViewport<D extends VDUDisplay<?>, M extends Modes, V extends Viewport<D, M>>
		extends Viewport<D, M> {

	/**
	 * Called back when the screen size changes.
	 */
	public interface ResizeListener {
		void screenResize(TerminalViewport<?, ?, ?> terminal, int columns, int rows, boolean remote);
	}

	void setDisplay(D display);

	/**
	 * A consistent copy for painting (call while holding the buffer lock). Taking a copy clears
	 * the changed rows.
	 */
	V viewportCopy();

	/**
	 * Tell the display to paint everything again.
	 */
	void redisplay();

	void setWindowBase(int windowBase);

	void setCursorDisplayPosition(int x, int y);

	Optional<? extends VDUInput> getInputEvents();

	PointerShapes getPointerShapes();

	void addTerminalBufferListener(ViewportListener listener);

	void removeTerminalBufferListener(ViewportListener listener);

	void addResizeListener(ResizeListener listener);

	void removeResizeListener(ResizeListener listener);

	void select(Cell start);

	void extendSelection(int x, int y, boolean forward);

	void selectWord(int x, int y);

	void selectLine(int y);

	void setVerticalSelection(boolean verticalSelection);

	void clearSelection();

	String getSelection();
}
