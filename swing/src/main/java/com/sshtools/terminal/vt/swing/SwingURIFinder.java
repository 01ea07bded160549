package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.URIHandler;
import com.sshtools.terminal.vt.commonawt.CommonAWTURIFinder;

import javax.swing.Timer;

/**
 * Finds links under the pointer in a Swing terminal display and hands them to a
 * {@link URIHandler}.
 */
public class SwingURIFinder extends CommonAWTURIFinder<SwingTerminalPanel> {

	private Timer timer;

	/**
	 * Binds the shared AWT URI finder to the Swing panel that displays the emulation.
	 */
	public SwingURIFinder(TerminalEmulation emulation, URIHandler uriHandler) {
		super((SwingTerminalPanel) emulation.getDisplay(), uriHandler);
		timer = new Timer(delay, e -> checkForUri());
		timer.setRepeats(false);
	}

	@Override
	protected void restartTimer() {
		timer.setInitialDelay(delay);
		timer.restart();
	}

	@Override
	protected void stopTimer() {
		timer.stop();
	}
}
