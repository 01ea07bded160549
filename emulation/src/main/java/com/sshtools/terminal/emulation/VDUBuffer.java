package com.sshtools.terminal.emulation;

/**
 * A terminal that shows its contents on a display.
 *
 * @param <D> display type
 */
public interface VDUBuffer<D extends VDUDisplay<?>> extends Terminal {
	D getDisplay();
}
