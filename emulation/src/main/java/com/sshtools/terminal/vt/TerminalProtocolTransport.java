package com.sshtools.terminal.vt;

import com.sshtools.profile.ProfileTransport;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport that carries a terminal's byte streams: what it reads from
 * {@link #getInputStream()} is shown by the terminal, and keys typed are
 * written to {@link #getOutputStream()}.
 *
 * @param <T> type of terminal
 */
public interface TerminalProtocolTransport<T> extends ProfileTransport<T> {

	InputStream getInputStream();

	OutputStream getOutputStream();

	/**
	 * @return error stream, or null if errors arrive on the input stream
	 */
	InputStream getErrorInputStream();

	/**
	 * @return the end of line mode the terminal should use for this transport
	 */
	int getDefaultEOL();

	/**
	 * Tell the remote side the terminal's size changed.
	 *
	 * @param w columns
	 * @param h rows
	 */
	void setScreenSize(int w, int h);
}
