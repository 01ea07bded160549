package com.sshtools.terminal.web;

/**
 * A browser's terminal session, kept by the web application for as long as it
 * likes (e.g. on the HTTP session). {@link #start()} creates its terminal and
 * hands it to {@link #connect(WebVirtualTerminal)}.
 */
public abstract class AbstractWebTerminalSession {

	private WebVirtualTerminal terminal;

	/**
	 * Create the terminal and connect it.
	 */
	public void start() {
		terminal = new WebVirtualTerminal();
		terminal.addDisconnectListener(this::doDisconnected);
		connect(terminal);
	}

	/**
	 * Connect the terminal to something, e.g. start asking the user where to.
	 *
	 * @param vt terminal
	 */
	public abstract void connect(WebVirtualTerminal vt);

	/**
	 * Called when the terminal's transport ended by itself (the terminal is
	 * already disconnected). Subclasses add what should follow.
	 */
	public void doDisconnected() {
	}

	/**
	 * Disconnect the terminal.
	 */
	public void close() {
		terminal.disconnect();
	}

	public WebVirtualTerminal getTerminal() {
		return terminal;
	}
}
