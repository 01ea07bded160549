/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * A session channel. JSch opens the channel with its request, so the channel is opened by
 * {@link #startShell()} or {@link #executeCommand(String)}, carrying the pseudo terminal asked for
 * before.
 */
public class SshSession implements SshChannel {

	private final SshClient client;
	private final Session session;
	private final List<ChannelAdapter> listeners = new ArrayList<>();
	private String termType;
	private int cols, rows, width, height;
	private Channel channel;
	private InputStream in, err;
	private OutputStream out;
	private boolean closed;

	SshSession(SshClient client, Session session) {
		this.client = client;
		this.session = session;
	}

	public SshClient getClient() {
		return client;
	}

	public void addChannelEventListener(ChannelAdapter listener) {
		listeners.add(listener);
	}

	/**
	 * @return true; the request goes to the server with the shell or command
	 */
	public boolean requestPseudoTerminal(String termType, int cols, int rows, int width, int height) {
		this.termType = termType;
		this.cols = cols;
		this.rows = rows;
		this.width = width;
		this.height = height;
		return true;
	}

	public boolean startShell() throws SshException, ChannelOpenException {
		return start("shell", null);
	}

	public boolean executeCommand(String command) throws SshException, ChannelOpenException {
		return start("exec", command);
	}

	private boolean start(String type, String command) throws SshException, ChannelOpenException {
		try {
			channel = session.openChannel(type);
			if (channel instanceof ChannelExec exec) {
				exec.setCommand(command);
				exec.setPty(termType != null);
				if (termType != null)
					exec.setPtyType(termType, cols, rows, width, height);
			} else if (channel instanceof ChannelShell shell) {
				shell.setPty(termType != null);
				if (termType != null)
					shell.setPtyType(termType, cols, rows, width, height);
			}
			// JSch only hands data to streams taken before the channel connects.
			in = channel.getInputStream();
			err = channel.getExtInputStream();
			out = channel.getOutputStream();
		} catch (JSchException | IOException e) {
			throw new SshException(e.getMessage(), e);
		}
		try {
			channel.connect();
			return true;
		} catch (JSchException e) {
			throw new ChannelOpenException(e.getMessage(), e);
		}
	}

	public InputStream getInputStream() {
		return in;
	}

	public InputStream getStderrInputStream() {
		return err;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void changeTerminalDimensions(int cols, int rows, int width, int height) throws SshException {
		if (channel == null)
			throw new SshException("The session has not started.", null);
		if (channel instanceof ChannelShell shell)
			shell.setPtySize(cols, rows, width, height);
		else if (channel instanceof ChannelExec exec)
			exec.setPtySize(cols, rows, width, height);
	}

	/**
	 * A channel the server closed is closed here too, which tells the listeners.
	 */
	public boolean isClosed() {
		if (!closed && channel != null && channel.isClosed())
			close();
		return closed;
	}

	public void close() {
		if (closed)
			return;
		closed = true;
		if (channel != null)
			channel.disconnect();
		client.closed(this);
		for (var l : listeners)
			l.channelClosed(this);
	}
}
