package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.events.ScrollListener;

/**
 * A scroll bar that shows and moves the window base of a display.
 *
 * @param <T> native component type
 */
public interface VDUScrollBar<T> {
	T getNativeComponent();

	void addScrollListener(ScrollListener listener);

	void removeScrollListener(ScrollListener listener);

	int getValue();

	void setValue(int value);

	int getMaximum();

	int getExtent();

	int getUnitIncrement();

	void setValues(int value, int extent, int min, int max);
}
