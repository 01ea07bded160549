/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;
import com.jcraft.jsch.UserInfo;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.net.SocketTransport;

/**
 * A connection to an SSH server. It is made with the server's identification read;
 * {@link #authenticate(SshAuthentication)} runs the JSch session on the same socket.
 */
public class SshClient {

	private final SocketTransport transport;
	private final String username;
	private final HostKeyVerification hostKeyVerification;
	private final List<SshSession> sessions = new ArrayList<>();
	private final String identification;
	private final InputStream transportIn;
	private Session session;

	SshClient(SocketTransport transport, String username, HostKeyVerification hostKeyVerification)
			throws IOException {
		this.transport = transport;
		this.username = username;
		this.hostKeyVerification = hostKeyVerification;
		var head = new ByteArrayOutputStream();
		var in = transport.getInputStream();
		String line = "";
		// Servers may send other lines before the one that starts with "SSH-".
		while (!line.startsWith("SSH-") || !line.endsWith("\n")) {
			if (line.endsWith("\n"))
				line = "";
			int b = in.read();
			if (b == -1) {
				transport.close();
				throw new IOException("Connection closed before the server identified itself.");
			}
			head.write(b);
			line += (char) b;
		}
		identification = line.trim();
		// JSch reads the identification again, so the bytes taken here come first.
		transportIn = new SequenceInputStream(new ByteArrayInputStream(head.toByteArray()), in);
	}

	public String getRemoteIdentification() {
		return identification;
	}

	/**
	 * @return {@link SshAuthentication#COMPLETE}, or {@link SshAuthentication#FAILED} when the
	 *         server refused the credentials (the connection is then closed)
	 */
	public int authenticate(SshAuthentication auth) throws SshException {
		var jsch = new JSch();
		try {
			session = jsch.getSession(auth.getUsername() == null ? username : auth.getUsername(),
					transport.getInetAddress().getHostAddress(), transport.getPort());
			// The session's reader thread does not keep the JVM running once the program is done.
			session.setDaemonThread(true);
			session.setSocketFactory(new SocketFactory() {
				public Socket createSocket(String host, int port) {
					return transport;
				}

				public InputStream getInputStream(Socket socket) {
					return transportIn;
				}

				public OutputStream getOutputStream(Socket socket) throws IOException {
					return socket.getOutputStream();
				}
			});
			if (auth instanceof PasswordAuthentication) {
				session.setPassword(((PasswordAuthentication) auth).getPassword());
				session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			} else {
				var key = ((PublicKeyAuthentication) auth).getPrivateKey();
				var passphrase = key.getPassphrase();
				jsch.addIdentity("key", key.getKeyFile(), null,
						passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8));
				session.setConfig("PreferredAuthentications", "publickey");
			}
			if (hostKeyVerification == null) {
				// Unknown hosts are added to the known hosts file, changed keys are refused.
				jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
				session.setConfig("StrictHostKeyChecking", "ask");
				session.setUserInfo(new KnownHostsPrompter());
			} else {
				session.setConfig("StrictHostKeyChecking", "yes");
				session.setHostKeyRepository(new VerificationRepository());
			}
			session.connect();
			return SshAuthentication.COMPLETE;
		} catch (JSchException e) {
			disconnect();
			if (String.valueOf(e.getMessage()).startsWith("Auth "))
				return SshAuthentication.FAILED;
			throw new SshException(e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return session != null ? session.isConnected() : !transport.isClosed();
	}

	public boolean isAuthenticated() {
		return session != null && session.isConnected();
	}

	public SshSession openSessionChannel() throws SshException, ChannelOpenException {
		if (!isAuthenticated())
			throw new SshException("Not authenticated.", null);
		var s = new SshSession(this, session);
		synchronized (sessions) {
			sessions.add(s);
		}
		return s;
	}

	void closed(SshSession s) {
		synchronized (sessions) {
			sessions.remove(s);
		}
	}

	/**
	 * @return number of session channels not yet closed
	 */
	public int getChannelCount() {
		synchronized (sessions) {
			return sessions.size();
		}
	}

	public void disconnect() {
		if (session != null)
			session.disconnect();
		try {
			transport.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Answers JSch's known hosts questions: yes to adding a new host (and creating the known hosts
	 * file), no to a changed key.
	 */
	private static class KnownHostsPrompter implements UserInfo {
		public boolean promptYesNo(String message) {
			return !message.contains("HOST IDENTIFICATION HAS CHANGED");
		}

		public String getPassphrase() {
			return null;
		}

		public String getPassword() {
			return null;
		}

		public boolean promptPassword(String message) {
			return false;
		}

		public boolean promptPassphrase(String message) {
			return false;
		}

		public void showMessage(String message) {
		}
	}

	/**
	 * Hands JSch's host key check to the context's verification.
	 */
	private class VerificationRepository implements HostKeyRepository {
		public int check(String host, byte[] key) {
			try {
				return hostKeyVerification.verifyHost(host, () -> key) ? OK : NOT_INCLUDED;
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
			return "verification";
		}

		public HostKey[] getHostKey() {
			return new HostKey[0];
		}

		public HostKey[] getHostKey(String host, String type) {
			return new HostKey[0];
		}
	}
}
