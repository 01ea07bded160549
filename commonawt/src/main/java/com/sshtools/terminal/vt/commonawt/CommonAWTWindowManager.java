/*
 * Carries out terminal window requests such as iconify, raise, move, resize, maximize and full
 * screen on the Frame that contains the terminal panel. The frame is looked up again on every
 * call. When the panel has no Frame ancestor, requests do nothing and queries return zeros or
 * empty strings. State changes are handed to the toolkit's maybeRunOnToolkitThread, and
 * setFullScreen keeps the full-screen flag in a cached field.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.WindowManager;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.SwingUtilities;

public abstract class CommonAWTWindowManager implements WindowManager {
	private Component panel;
	private boolean fullScreen;
	private UIToolkit<?, ?> toolkit;
	private Viewport<?, ?> buffer;

	public CommonAWTWindowManager(Component panel, Viewport<?, ?> buffer) {
		this.panel = panel;
		this.buffer = buffer;
		this.toolkit = buffer.getDisplay().getUIToolkit();
		Frame frame = findFrame();
		// The initial flag is true only when this frame is already the default screen device's
		// full-screen window.
		if (frame != null)
			fullScreen = frame.equals(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
	}

	public void deiconify() {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.setState(Frame.NORMAL));
	}

	public void iconify() {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.setState(Frame.ICONIFIED));
	}

	public void raise() {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.toFront());
	}

	public void lower() {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.toBack());
	}

	public void refresh() {
	}

	public void resizeText(int rows, int cols) {
		// The viewport takes columns first and rows second, the reverse of this method's
		// parameters.
		toolkit.maybeRunOnToolkitThread(() -> buffer.setScreenSize(cols, rows, true));
	}

	public void restore() {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.setExtendedState(Frame.NORMAL));
	}

	/**
	 * Both flags give MAXIMIZED_BOTH, one flag gives the matching single-axis state, and neither
	 * flag gives NORMAL.
	 */
	public void maximize(boolean horizontal, boolean vertical) {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> {
				if (horizontal) {
					if (vertical)
						frame.setExtendedState(Frame.MAXIMIZED_BOTH);
					else
						frame.setExtendedState(Frame.MAXIMIZED_HORIZ);
				} else {
					if (vertical)
						frame.setExtendedState(Frame.MAXIMIZED_VERT);
					else
						frame.setExtendedState(Frame.NORMAL);
				}
			});
	}

	public void setFullScreen(boolean fullScreen) {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> {
				// The comparison with the cached flag happens inside the task, so a repeated
				// request with the same value does nothing.
				if (fullScreen != this.fullScreen) {
					// The decoration can only change while the frame is not displayable, and
					// disposing it loses the focus, which is given back after the switch.
					Component focusOwner = frame.getMostRecentFocusOwner();
					frame.dispose();
					if (fullScreen) {
						frame.setUndecorated(true);
						GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(frame);
					} else {
						frame.setUndecorated(false);
						GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().setFullScreenWindow(null);
						frame.setVisible(true);
					}
					if (focusOwner != null)
						focusOwner.requestFocusInWindow();
					this.fullScreen = fullScreen;
				}
			});
	}

	/**
	 * Reflects the last switch completed by setFullScreen, not a request still waiting to run.
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isIconified() {
		Frame frame = findFrame();
		return frame != null && frame.getState() == Frame.ICONIFIED;
	}

	public int[] getWindowPosition() {
		Frame frame = findFrame();
		return frame == null ? new int[2] : new int[] { frame.getX(), frame.getY() };
	}

	public int[] getWindowSize() {
		Frame frame = findFrame();
		return frame == null ? new int[2] : new int[] { frame.getWidth(), frame.getHeight() };
	}

	public int[] getScreenSizePixel() {
		return new int[] { panel.getWidth(), panel.getHeight() };
	}

	public int[] getTextSize() {

		// Returns columns then rows: the width comes from the current page's data and the row
		// count from the viewport.
		return new int[] { buffer.getPage().data().getWidth(), buffer.getRows() };
	}

	public String getWindowTitle() {
		Frame frame = findFrame();
		return frame == null ? "" : frame.getTitle();
	}

	public String getWindowIcon() {
		Frame frame = findFrame();
		// The icon is described by the image's toString text, or an empty string when there is no
		// frame or no icon.
		return frame == null ? "" : frame.getIconImage() == null ? "" : frame.getIconImage().toString();
	}

	public int[] getScreenSize() {
		return getTextSize();
	}

	public void move(int x, int y) {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> frame.setLocation(x, y));
	}

	public void resize(int x, int y) {
		Frame frame = findFrame();
		if (frame != null)
			toolkit.maybeRunOnToolkitThread(() -> {
				// A zero dimension means the full width or height of the screen the frame is on,
				// so resize(0, 600) on a 1920-wide screen gives 1920 by 600.
				frame.setSize(x == 0 ? frame.getGraphicsConfiguration().getBounds().width : x,
						y == 0 ? frame.getGraphicsConfiguration().getBounds().height : y);
			});
	}

	public void setWindowIcon(String icon) {
		// not supported
	}

	protected Frame findFrame() {
		// Returns null when the nearest window is not a Frame, such as a dialog, or when there is
		// no window at all.
		Window w = SwingUtilities.getWindowAncestor(panel);
		return w instanceof Frame ? (Frame) w : null;
	}

}
