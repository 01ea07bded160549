package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.emulator.DECEmulator;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The emulator under its older name, with the older members its callers use.
 *
 * @param <D> display type
 */
public class TerminalEmulation<D extends VDUDisplay<?>> extends DECEmulator<D> {
	private final List<TerminalEmulationListener> listeners = new CopyOnWriteArrayList<>();

	public TerminalEmulation(String terminalType) {
		super(terminalType);
		addResizeListener((term, cols, rows, remote) -> {
			for (var l : listeners)
				l.screenResize(cols, rows, remote);
		});
	}

	public void addTerminalEmulationListener(TerminalEmulationListener listener) {
		listeners.add(listener);
	}

	public void removeTerminalEmulationListener(TerminalEmulationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Set the number of lines kept in the scrollback.
	 *
	 * @param bufferSize lines
	 */
	public void setBufferSize(int bufferSize) {
		synchronized (getBufferLock()) {
			scrollback.setSize(bufferSize);
			setWindowBase(getPage().windowBase());
			redisplay();
		}
	}

	/**
	 * Take bytes from the host as the IBM PC character set (code page 437) rather than UTF-8.
	 *
	 * @param ibmCharset use IBM PC character set
	 */
	public void setIBMCharset(boolean ibmCharset) {
		synchronized (getBufferLock()) {
			charset = ibmCharset ? Charset.forName("IBM437") : StandardCharsets.UTF_8;
			resetDecoder();
		}
	}

	@Override
	protected void windowTitleChanged(String title) {
		for (var l : listeners)
			l.windowTitleChanged(title);
	}
}
