/*
 * Holds the current pointer shape, starting as DEFAULT, and tells every registered listener each
 * time setShape changes it.
 */
package com.sshtools.terminal.emulation.emulator;

import com.sshtools.terminal.emulation.events.PointerShapeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The pointer shape the host asked for, and the displays that show it.
 */
public class PointerShapes {
	/**
	 * A copy-on-write list, so a listener may add or remove listeners while it is being notified
	 * without disturbing the loop.
	 */
	private final List<PointerShapeListener> listeners = new CopyOnWriteArrayList<>();
	private PointerShape shape = PointerShape.DEFAULT;

	public void addPointerShapeListener(PointerShapeListener listener) {
		listeners.add(listener);
	}

	public void removePointerShapeListener(PointerShapeListener listener) {
		listeners.remove(listener);
	}

	public PointerShape getShape() {
		return shape;
	}

	public void setShape(PointerShape shape) {
		// Setting the shape it already has notifies nobody.
		if (shape != this.shape) {
			this.shape = shape;
			listeners.forEach(l -> l.shapeChange(shape));
		}
	}
}
