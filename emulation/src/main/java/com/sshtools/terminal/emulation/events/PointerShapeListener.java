/*
 * Receives each new pointer shape a PointerShapes holder changes to.
 */
package com.sshtools.terminal.emulation.events;

import com.sshtools.terminal.emulation.emulator.PointerShape;

public interface PointerShapeListener {
	void shapeChange(PointerShape shape);
}
