package com.sshtools.terminal.emulation;

/**
 * Told of screen size and window title changes of a {@link TerminalEmulation}.
 */
public interface TerminalEmulationListener {
	void screenResize(int width, int height, boolean remote);

	void windowTitleChanged(String newWindowTitle);
}
