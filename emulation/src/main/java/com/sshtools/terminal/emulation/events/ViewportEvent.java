package com.sshtools.terminal.emulation.events;

import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.Viewport;

import java.util.function.Supplier;

/**
 * A change of a viewport. {@link #viewport()} gives a copy of the viewport taken when it is first
 * asked for, so a listener that paints later paints a consistent state.
 */
public class ViewportEvent {
	private final Supplier<Viewport<?, ?>> copier;
	private final boolean majorChange;
	private Viewport<?, ?> copy;

	public ViewportEvent(Supplier<Viewport<?, ?>> copier, boolean majorChange) {
		this.copier = copier;
		this.majorChange = majorChange;
	}

	@SuppressWarnings("unchecked")
	public synchronized <D extends VDUDisplay<?>> Viewport<D, ?> viewport() {
		if (copy == null)
			copy = copier.get();
		return (Viewport<D, ?>) copy;
	}

	public boolean isMajorChange() {
		return majorChange;
	}
}
