/*
 * Wraps an SWT GC so the emulator's character canvas can fill rectangles, passing each fill
 * straight to the wrapped graphics context.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.VDUCharacterCanvas;

import org.eclipse.swt.graphics.GC;

public class SWTCharacterCanvas implements VDUCharacterCanvas {
	
	private GC graphics;
	
	public SWTCharacterCanvas (GC graphics) {
		this.graphics = graphics;
	}

	public void fillRect (int x, int y, int width, int height) {
		graphics.fillRectangle (x, y, width, height);
	}

}
