/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * A shell on a pseudo terminal, a JSch shell channel once {@link #open()} ran.
 */
public class SshShell {

	private final Session session;
	private final String termType;
	private final int cols, rows, pixelWidth, pixelHeight;
	private final byte[] modes;
	private ChannelShell channel;
	private InputStream in, err;
	private OutputStream out;

	SshShell(Session session, String termType, int cols, int rows, int pixelWidth, int pixelHeight, byte[] modes) {
		this.session = session;
		this.termType = termType;
		this.cols = cols;
		this.rows = rows;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		this.modes = modes;
	}

	public void open() throws SshException {
		try {
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPtyType(termType, cols, rows, pixelWidth, pixelHeight);
			if (modes != null)
				channel.setTerminalMode(modes);
			// JSch only hands data to streams taken before the channel connects.
			in = channel.getInputStream();
			err = channel.getExtInputStream();
			out = channel.getOutputStream();
			channel.connect();
		} catch (JSchException | IOException e) {
			throw new SshException("Failed to open the shell. " + e.getMessage(), e);
		}
	}

	boolean isStarted() {
		return channel != null;
	}

	public boolean isOpen() {
		return channel != null && channel.isConnected();
	}

	public InputStream getInputStream() {
		return in;
	}

	public InputStream getExtendedInputStream() {
		return err;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void requestPseudoTerminalChange(int cols, int rows, int pixelWidth, int pixelHeight) throws SshException {
		channel.setPtySize(cols, rows, pixelWidth, pixelHeight);
	}

	public void close() throws SshException {
		if (channel != null)
			channel.disconnect();
	}
}
