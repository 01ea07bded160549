/*
 * Implements WindowHandler for a terminal panel by acting on the Stage that holds the panel's
 * control. Text-size queries and text resizing go to the panel's VDU buffer instead. Each window
 * operation looks the Stage up again through findFrame. When the control has no scene, or its
 * window is not a Stage, the operation does nothing or returns a default: zeros, an empty string
 * or false. refresh and setWindowIcon do nothing.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.WindowHandler;

import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class JavaFXWindowHandler implements WindowHandler {

	/**
	 * Supplies both the control used to locate the Stage and the VDU buffer.
	 */
	private JavaFXTerminalPanel panel;

	public JavaFXWindowHandler(JavaFXTerminalPanel panel) {
		this.panel = panel;
	}

	public void deiconify() {
		Stage frame = findFrame();
		if (frame != null) {
			frame.setIconified(false);
		}
	}

	public void iconify() {
		Stage frame = findFrame();
		if (frame != null) {
			frame.setIconified(true);
		}
	}

	public void raise() {
		Stage frame = findFrame();
		if (frame != null) {
			frame.toFront();
		}
	}

	public void lower() {
		Stage frame = findFrame();
		if (frame != null) {
			frame.toBack();
		}
	}

	public void refresh() {
	}

	public void resizeText(int rows, int cols) {
		// Changes the buffer's rows and columns rather than the window's pixel size.
		panel.getVDUBuffer().setScreenSize(rows, cols, true);
	}

	public void restore() {
		Stage frame = findFrame();
		if (frame != null) {
			frame.setMaximized(false);
		}
	}

	/**
	 * A Stage has a single maximized state, so asking for either axis maximizes both; for example
	 * (true, false) maximizes fully.
	 */
	public void maximize(boolean horizontal, boolean vertical) {
		Stage frame = findFrame();
		if (frame != null) {
			if (!horizontal && !vertical) {
				frame.setMaximized(false);
			} else {
				frame.setMaximized(true);
			}
		}
	}

	public void setFullScreen(boolean fullScreen) {
		Stage frame = findFrame();
		if (frame != null) {
			frame.setFullScreen(fullScreen);
		}
	}

	public boolean isFullScreen() {
		Stage frame = findFrame();
		return frame != null && frame.isFullScreen();
	}

	public boolean isIconified() {
		Stage frame = findFrame();
		return frame != null && frame.isIconified();
	}

	public int[] getWindowPosition() {
		Stage frame = findFrame();
		// Returns {0, 0} without a Stage; coordinates are truncated to int.
		return frame == null ? new int[2] : new int[] { (int) frame.getX(), (int) frame.getY() };
	}

	public int[] getWindowSize() {
		Stage frame = findFrame();
		return frame == null ? new int[2] : new int[] { (int) frame.getWidth(), (int) frame.getHeight() };
	}

	public int[] getTextSize() {
		// Ordered as buffer width then height, that is columns before rows.
		return new int[] { panel.getVDUBuffer().getWidth(), panel.getVDUBuffer().getHeight() };
	}

	public String getWindowTitle() {
		Stage frame = findFrame();
		return frame == null ? "" : frame.getTitle();
	}

	public int[] getScreenSize() {
		// Reports the text size in characters, the same as getTextSize, not a pixel size.
		return getTextSize();
	}

	public void move(int x, int y) {
		Stage frame = findFrame();
		if (frame != null) {
			frame.setX(x);
			frame.setY(y);
		}
	}

	public void resize(int x, int y) {
		Stage frame = findFrame();
		if (frame != null) {
			Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
			// A zero in either dimension fills the primary screen's visual bounds, so resize(0,
			// 400) gives screen width by 400.
			frame.setWidth(x == 0 ? primaryScreenBounds.getWidth() : x);
			frame.setHeight(y == 0 ? primaryScreenBounds.getHeight() : y);
		}
	}

	public void setWindowIcon(String icon) {
	}

	public String getWindowIcon() {
		Stage frame = findFrame();
		// Describes only the first icon, using its toString, and gives "" when there are none.
		return frame == null || frame.getIcons().isEmpty() ? "" : frame.getIcons().get(0).toString();
	}

	protected Stage findFrame() {
		Node c = panel.getControl();
		// The control may not be attached to a scene yet
		Window w = c.getScene() == null ? null : c.getScene().getWindow();
		// A window that is not a Stage gives null, just as a missing scene does.
		return w instanceof Stage ? (Stage) w : null;
	}
}
