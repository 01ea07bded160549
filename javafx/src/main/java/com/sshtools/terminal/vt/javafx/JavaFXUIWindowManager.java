/*
 * Carries out the terminal's window requests on the JavaFX Stage that currently hosts the panel's
 * control. findFrame looks up that Stage through the control's scene on every call, so each
 * operation does nothing or returns a fallback result when the control is not in a Stage. Most
 * state-changing calls go through the toolkit's maybeRunOnToolkitThread. Text-grid queries and
 * resizes take the viewport's buffer lock.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.WindowManager;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class JavaFXUIWindowManager implements WindowManager {

	private JavaFXTerminalPanel panel;

	public JavaFXUIWindowManager(JavaFXTerminalPanel panel) {
		this.panel = panel;
	}

	public void deiconify() {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null)
				frame.setIconified(false);
		});
	}

	public void iconify() {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null)
				frame.setIconified(true);
		});
	}

	public void raise() {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null)
				frame.toFront();
		});
	}

	public void lower() {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null)
				frame.toBack();
		});
	}

	public void refresh() {
		/*
		 * TODO not implemented
		 */
	}

	public void resizeText(int rows, int cols) {
		// The buffer lock stops the resize from interleaving with other users of the viewport.
		// setScreenSize takes columns first, the reverse of this method's parameters.
		synchronized (panel.getViewport().getBufferLock()) {
			panel.getViewport().setScreenSize(cols, rows, true);
		}
	}

	public void restore() {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null)
				frame.setMaximized(false);
		});
	}

	public void maximize(boolean horizontal, boolean vertical) {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null) {
				// Requesting either axis maximizes the whole window, since a Stage only has a
				// single maximized state; requesting neither restores it.
				if (horizontal || vertical) {
					frame.setMaximized(true);
				} else {
					frame.setMaximized(false);
				}
			}
		});
	}

	public void setFullScreen(boolean fullScreen) {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			var frame = findFrame();
			if (frame != null)
				frame.setFullScreen(fullScreen);
		});
	}

	public boolean isFullScreen() {
		var frame = findFrame();
		return frame != null && frame.isFullScreen();
	}

	public boolean isIconified() {
		var frame = findFrame();
		return frame != null && frame.isIconified();
	}

	public int[] getWindowPosition() {
		Stage frame = findFrame();
		return frame == null ? new int[2] : new int[] { (int) frame.getX(), (int) frame.getY() };
	}

	public int[] getWindowSize() {
		Stage frame = findFrame();
		// The size reported is the panel's display area, not the Stage's outer size.
		return frame == null ? new int[2]
				: new int[] { panel.getDisplayWidth(), panel.getDisplayHeight() };
	}

	public int[] getScreenSizePixel() {
		var frame = findFrame();
		// The first screen overlapping the window's bounds is used; with no window or no overlap,
		// the primary screen's full bounds are returned instead.
		if (frame instanceof Window) {
			var rect = new Rectangle2D(frame.getX(), frame.getY(), frame.getWidth(), frame.getHeight());
			var screens = Screen.getScreensForRectangle(rect);
			if (!screens.isEmpty()) {
				return new int[] { (int) screens.get(0).getBounds().getWidth(), (int) screens.get(0).getBounds().getHeight() };
			}
		}
		var scr = Screen.getPrimary();
		return new int[] { (int) scr.getBounds().getWidth(), (int) scr.getBounds().getHeight() };
	}

	public int[] getTextSize() {
		var buf = panel.getViewport();
		synchronized (buf.getBufferLock()) {
			return new int[] { buf.getColumns(), buf.getRows() };
		}
	}

	public String getWindowTitle() {
		Stage frame = findFrame();
		return frame == null ? "" : frame.getTitle();
	}

	public int[] getScreenSize() {
		var pix = getScreenSizePixel();
		// Pixels are converted to character cells with each cell size floored at 1 so division
		// never hits zero; e.g. 1920×1080 with 8×16 cells gives 240×67.
		return new int[] { pix[0] / Math.max(1, panel.getCharacterWidth()), pix[1] / Math.max(1, panel.getCharacterHeight()) };
	}

	public void move(int x, int y) {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			Stage frame = findFrame();
			if (frame != null) {
				frame.setX(x);
				frame.setY(y);
			}
		});
	}
	
	public void resize(int x, int y) {
		// Unlike move, this runs on the calling thread.
		var frame = findFrame();
		if (frame != null) {
			var primaryScreenBounds = Screen.getPrimary().getVisualBounds();
			// A zero dimension means the full extent of the primary screen's visual bounds, which
			// leave out areas such as taskbars, along that axis.
			frame.setWidth(x == 0 ? primaryScreenBounds.getWidth() : x);
			frame.setHeight(y == 0 ? primaryScreenBounds.getHeight() : y);
		}
	}

	public void setWindowIcon(String icon) {
		/*
		 * TODO not implemented
		 */
	}

	public String getWindowIcon() {
		Stage frame = findFrame();
		// Returns the first icon's toString text, or an empty string when there is no Stage or no
		// icon.
		return frame == null || frame.getIcons().isEmpty() ? "" : frame.getIcons().get(0).toString();
	}

	protected Stage findFrame() {
		var c = panel.getControl();
		// A control not yet in a scene, or shown in a window that is not a Stage, gives null.
		var w = c.getScene() == null ? null : c.getScene().getWindow();
		return w instanceof Stage ? (Stage) w : null;
	}
}
