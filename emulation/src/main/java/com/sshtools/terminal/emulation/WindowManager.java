package com.sshtools.terminal.emulation;

/**
 * The window operations of <code>CSI Ps t</code>, carried out on the window that holds the
 * display. Sizes and positions are returned as two element arrays.
 */
public interface WindowManager {
	void deiconify();

	void iconify();

	void raise();

	void lower();

	void refresh();

	void resizeText(int rows, int cols);

	void restore();

	void maximize(boolean horizontal, boolean vertical);

	void setFullScreen(boolean fullScreen);

	boolean isFullScreen();

	boolean isIconified();

	int[] getWindowPosition();

	int[] getWindowSize();

	int[] getScreenSizePixel();

	int[] getTextSize();

	String getWindowTitle();

	String getWindowIcon();

	int[] getScreenSize();

	void move(int x, int y);

	void resize(int width, int height);

	void setWindowIcon(String icon);
}
