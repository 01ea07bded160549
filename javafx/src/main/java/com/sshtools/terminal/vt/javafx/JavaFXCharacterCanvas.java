package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.VDUCharacterCanvas;

import javafx.scene.canvas.GraphicsContext;

/**
 * Fills rectangles on the JavaFX graphics context passed in, in its current fill.
 */
public class JavaFXCharacterCanvas implements VDUCharacterCanvas {

	private GraphicsContext graphics;

	public JavaFXCharacterCanvas(GraphicsContext graphics) {
		this.graphics = graphics;
	}

	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

}
