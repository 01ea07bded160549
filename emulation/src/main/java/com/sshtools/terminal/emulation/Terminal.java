package com.sshtools.terminal.emulation;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A terminal as transports and programs see it: bytes from the host go into
 * {@link #getTerminalOutputStream()} and are shown, bytes for the host (typed keys and replies)
 * are read from {@link #getTerminalInputStream()}.
 * <p>
 * End of line modes: the <strong>input</strong> EOL is what the Enter key sends to the host, the
 * <strong>output</strong> EOL is how line ends from the host are taken.
 */
public interface Terminal {
	/** Input: CR (CR LF in new line mode). Output: as received. */
	int EOL_DEFAULT = 0;
	/** Input: CR LF. Output: LF also returns the carriage. */
	int EOL_CR_LF = 1;
	/** Input: CR. Output: CR also feeds a line. */
	int EOL_CR = 2;
	/** Input: LF. Output: LF also returns the carriage. */
	int EOL_LF = 3;

	String getTerminalType();

	void setTerminalType(String terminalType);

	int getColumns();

	int getRows();

	void setScreenSize(int columns, int rows, boolean remote);

	/**
	 * Bytes from the host, to be shown.
	 */
	OutputStream getTerminalOutputStream();

	/**
	 * Bytes for the host: typed keys and replies to queries.
	 */
	InputStream getTerminalInputStream();

	/**
	 * Show text as if the host sent it.
	 */
	void writeString(String string);

	/**
	 * Show bytes as if the host sent them.
	 */
	void writeBytes(byte[] buf, int off, int len);

	void clearScreen();

	/**
	 * Full reset (RIS).
	 */
	void reset();

	boolean isLocalEcho();

	void setLocalEcho(boolean localEcho);

	int getInputEOL();

	void setInputEOL(int eol);

	int getOutputEOL();

	void setOutputEOL(int eol);

	String getAnswerBack();

	void setAnswerBack(String answerBack);

	String getWindowTitle();

	boolean isRecordPrintableOnly();

	/**
	 * When recording, record only the printable text (with line ends) rather than the raw bytes.
	 */
	void setRecordPrintableOnly(boolean recordPrintableOnly);

	void startRecording(OutputStream out);

	void stopRecording();

	OutputStream getRecordingStream();
}
