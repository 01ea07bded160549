/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import net.sf.sshapi.auth.SshPasswordAuthenticator;
import net.sf.sshapi.hostkeys.SshHostKey;
import net.sf.sshapi.hostkeys.SshHostKeyValidator;

/**
 * An SSH client. {@link #connect(String, String, int)} opens the socket and reads the server's
 * identification; {@link #authenticate(SshPasswordAuthenticator)} runs the JSch session on that
 * socket.
 */
public class SshClient {

	private final SshConfiguration configuration;
	private final List<SshShell> shells = new ArrayList<>();
	private String username;
	private String host;
	private int port;
	private Socket socket;
	private InputStream socketIn;
	private String identification;
	private Session session;

	SshClient(SshConfiguration configuration) {
		this.configuration = configuration;
	}

	public void connect(String username, String host, int port) throws SshException {
		this.username = username;
		this.host = host;
		this.port = port;
		try {
			socket = new Socket(host, port);
			var head = new ByteArrayOutputStream();
			var in = socket.getInputStream();
			var line = new StringBuilder();
			while (!line.toString().startsWith("SSH-") || !line.toString().endsWith("\n")) {
				if (line.length() > 0 && line.charAt(line.length() - 1) == '\n')
					line.setLength(0);
				int b = in.read();
				if (b == -1)
					throw new IOException("Connection closed before the server identified itself.");
				head.write(b);
				line.append((char) b);
			}
			identification = line.toString().trim();
			// JSch reads the identification again, so the bytes taken here come first.
			socketIn = new SequenceInputStream(new ByteArrayInputStream(head.toByteArray()), in);
		} catch (IOException e) {
			closeSocket();
			throw new SshException("Failed to connect to " + host + ":" + port + ". " + e.getMessage(), e);
		}
	}

	public String getRemoteIdentification() {
		return identification;
	}

	/**
	 * Authenticates by password or keyboard-interactive; the authenticator is asked once.
	 *
	 * @return false when the server refused the password or none was given
	 */
	public boolean authenticate(SshPasswordAuthenticator authenticator) throws SshException {
		var jsch = new JSch();
		try {
			session = jsch.getSession(username, host, port);
			// The session's reader thread does not keep the JVM running once the program is done.
			session.setDaemonThread(true);
			session.setSocketFactory(new SocketFactory() {
				public Socket createSocket(String h, int p) {
					return socket;
				}

				public InputStream getInputStream(Socket s) {
					return socketIn;
				}

				public OutputStream getOutputStream(Socket s) throws IOException {
					return s.getOutputStream();
				}
			});
			session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			var validator = configuration.getHostKeyValidator();
			if (validator == null) {
				// Unknown hosts are added to the known hosts file, changed keys are refused.
				jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
				session.setConfig("StrictHostKeyChecking", "ask");
			} else {
				session.setConfig("StrictHostKeyChecking", "yes");
				session.setHostKeyRepository(new ValidatorRepository(validator));
			}
			session.setUserInfo(new Prompter(authenticator));
			session.connect();
			return true;
		} catch (JSchException e) {
			closeSocket();
			if (String.valueOf(e.getMessage()).startsWith("Auth "))
				return false;
			throw new SshException(e.getMessage(), e);
		}
	}

	public SshShell createShell(String termType, int cols, int rows, int pixelWidth, int pixelHeight,
			byte[] modes) throws SshException {
		if (session == null || !session.isConnected())
			throw new SshException("Not authenticated.", null);
		var shell = new SshShell(session, termType, cols, rows, pixelWidth, pixelHeight, modes);
		synchronized (shells) {
			shells.add(shell);
		}
		return shell;
	}

	/**
	 * @return number of shells still open
	 */
	public int getChannelCount() {
		synchronized (shells) {
			shells.removeIf(s -> s.isStarted() && !s.isOpen());
			return shells.size();
		}
	}

	public boolean isConnected() {
		return session != null ? session.isConnected() : socket != null && !socket.isClosed();
	}

	public void disconnect() throws SshException {
		if (session != null)
			session.disconnect();
		closeSocket();
	}

	private void closeSocket() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Hands JSch's host key check to the configured validator.
	 */
	private static class ValidatorRepository implements HostKeyRepository {
		private final SshHostKeyValidator validator;

		ValidatorRepository(SshHostKeyValidator validator) {
			this.validator = validator;
		}

		public int check(String host, byte[] key) {
			try {
				return validator.verifyHost(new SshHostKey() {
					public String getHost() {
						return host;
					}

					public byte[] getKey() {
						return key;
					}
				}) == 0 ? OK : NOT_INCLUDED;
			} catch (SshException e) {
				return NOT_INCLUDED;
			}
		}

		public void add(HostKey hostkey, UserInfo ui) {
		}

		public void remove(String host, String type) {
		}

		public void remove(String host, String type, byte[] key) {
		}

		public String getKnownHostsRepositoryID() {
			return "validator";
		}

		public HostKey[] getHostKey() {
			return new HostKey[0];
		}

		public HostKey[] getHostKey(String host, String type) {
			return new HostKey[0];
		}
	}

	/**
	 * Answers JSch's password and keyboard-interactive prompts from the authenticator.
	 */
	private class Prompter implements UserInfo, UIKeyboardInteractive {
		private final SshPasswordAuthenticator authenticator;
		private String password;
		private boolean asked;

		Prompter(SshPasswordAuthenticator authenticator) {
			this.authenticator = authenticator;
		}

		public String getPassword() {
			return password;
		}

		public boolean promptPassword(String message) {
			if (asked)
				return false;
			asked = true;
			var pw = authenticator.promptForPassword(SshClient.this, message);
			password = pw == null ? null : new String(pw);
			return pw != null;
		}

		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
				String[] prompt, boolean[] echo) {
			if (prompt.length == 1 && !echo[0] && promptPassword(prompt[0]))
				return new String[] { password };
			return null;
		}

		public String getPassphrase() {
			return null;
		}

		public boolean promptPassphrase(String message) {
			return false;
		}

		public boolean promptYesNo(String message) {
			// Yes to adding a new host (and creating the known hosts file), no to a changed key.
			return !message.contains("HOST IDENTIFICATION HAS CHANGED");
		}

		public void showMessage(String message) {
		}
	}
}
