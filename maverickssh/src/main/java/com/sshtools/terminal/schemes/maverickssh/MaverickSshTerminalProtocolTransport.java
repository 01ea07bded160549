/*
 * Connects a terminal emulator to a remote shell over SSH. init must set the terminal first;
 * connect then builds a client with createClient, prints the server identification via updateInfo,
 * authenticates with the overridable createAuthentication, and createSession opens a channel with
 * a pseudo terminal sized from the terminal, starts a shell and keeps its streams for the getters.
 * cloneTransport opens one more shell on the same client. Each session gets a listener that
 * disconnects the shared client once its last channel closes, so disconnect closes only the
 * session.
 */
package com.sshtools.terminal.schemes.maverickssh;

import com.maverick.ssh.ChannelAdapter;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.PasswordAuthentication;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshChannel;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshContext;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshIOException;
import com.maverick.ssh.SshSession;
import com.sshtools.net.SocketTransport;
import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.input.ScreenInput;
import com.sshtools.terminal.screen.output.ScreenOutput;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementation of the terminal transport based on the SSH protocol, using
 * the SSHTools Maverick API library.
 */
public class MaverickSshTerminalProtocolTransport implements
		TerminalProtocolTranport {
	/**
	 * Given to both the SSH1 and SSH2 contexts in createClient.
	 */
	protected HostKeyVerification hostKeyVerification;
	/**
	 * Server identification captured in createClient and returned by getHostDescription.
	 */
	protected String ident;
	/**
	 * The three streams stay null until a shell has started.
	 */
	protected InputStream in;
	protected InputStream err;
	protected OutputStream out;
	protected ResourceProfile<? extends ProfileTransport<Terminal>> profile;
	protected SshSession session;
	/**
	 * The listener added to every session sets this to null after the last channel closes, which
	 * makes isConnected false.
	 */
	protected SshClient ssh;
	protected Terminal terminal;

	/**
	 * Create a new (uninitialised) protocol transport. Host keys are checked
	 * against the known hosts file: new hosts are added, changed keys refused.
	 */
	public MaverickSshTerminalProtocolTransport() {
	}

	/**
	 * Create a new protocol transport that uses an existing connection to the
	 * SSH server.
	 * 
	 * @param terminal
	 *            terminal
	 * @param ssh
	 *            connected client
	 * @throws ProfileException
	 * @throws SshIOException
	 * @throws SshException
	 * @throws ChannelOpenException
	 */
	public MaverickSshTerminalProtocolTransport(Terminal terminal, SshClient ssh)
			throws ProfileException, SshIOException, SshException,
			ChannelOpenException {
		// This constructor skips createClient and createAuthentication and goes straight to the
		// shell, so the client must already be logged in.
		if (!ssh.isConnected() || !ssh.isAuthenticated()) {
			throw new ProfileException(
					"SshClient instance must be connected and authenticated!");
		}
		// createSession reads the terminal type and size, so the terminal must be set before it.
		init(terminal);
		this.ssh = ssh;
		if (!createSession()) {
			throw new ProfileException("Failed to create session");
		}
	}

	@Override
	public ProfileTransport<Terminal> cloneTransport(Terminal terminal)
			throws CloneNotSupportedException, ProfileException {
		// A clone reuses this transport's client, so a live client and an open session are
		// required.
		if (!isConnected()) {
			throw new ProfileException("Not connected.");
		}
		MaverickSshTerminalProtocolTransport pt = new MaverickSshTerminalProtocolTransport();
		pt.init(terminal);
		pt.profile = profile;
		try {
			pt.session = ssh.openSessionChannel();
			// The listener reads this transport's ssh field, not the clone's, so when the clone's
			// channel is the last to close, the shared client is disconnected and this transport's
			// reference cleared.
			pt.session.addChannelEventListener(new ChannelAdapter() {
				public void channelClosed(SshChannel channel) {
					if (ssh != null && ssh.isConnected()
							&& ssh.getChannelCount() == 0) {
						ssh.disconnect();
						ssh = null;
					}
				}
			});
			pt.session.requestPseudoTerminal(terminal.getTerminalType(), terminal
					.getColumns(), terminal.getRows(), 0, 0);
			pt.session.startShell();
			// The session's client is the same connection, so both transports share it.
			pt.ssh = pt.session.getClient();
			pt.in = pt.session.getInputStream();
			pt.out = pt.session.getOutputStream();
			pt.err = pt.session.getStderrInputStream();
			pt.updateInfo();
		} catch (Exception sshe) {
			// On any failure the half-opened session is closed before the cause is wrapped.
			if (pt.session != null)
				pt.session.close();
			throw new ProfileException("Failed to clone.", sshe);
		}
		return pt;
	}

	public boolean connect(
			ResourceProfile<? extends ProfileTransport<Terminal>> profile,
			Object parentUIComponent) throws ProfileException,
			AuthenticationException {
		try {
			this.profile = profile;
			// If no terminal set, must set a terminal (default) first
			if (terminal == null) {
				// The check runs before a client is created, because updateInfo and createSession
				// both write to the terminal.
				throw new ProfileException(
						"No virtual terminal. Call init(VirtualTermina) before connecting.");
			}
			// Create and connect the SshClient
			ssh = createClient(profile);
			updateInfo();
			// Authenticate the user
			SshAuthentication auth = createAuthentication(profile);
			// A null authentication, or any result other than COMPLETE, disconnects and returns
			// false instead of throwing.
			if (auth == null || ssh.authenticate(auth) != SshAuthentication.COMPLETE) {
				ssh.disconnect();
				return false;
			}
			// False here means the pseudo terminal was refused; the client stays connected.
			return createSession();
		} catch (IOException ioe) {
			throw new ProfileException(ioe);
		} catch (SshException sshe) {
			throw new ProfileException(sshe);
		} catch (ChannelOpenException e) {
			throw new ProfileException(e);
		} catch (InvalidPassphraseException e) {
			throw new ProfileException(e);
		}
	}

	/**
	 * Create the client.
	 * 
	 * @param profile
	 *            profile
	 * @return client
	 * @throws SshException
	 * @throws IOException
	 */
	public SshClient createClient(
			ResourceProfile<? extends ProfileTransport<Terminal>> profile)
			throws SshException, IOException {
		SshConnector con = SshConnector.createInstance();
        SshContext context = con.getContext(SshConnector.SSH1);
        // A connector may not offer a context for a protocol version, hence the null checks.
        if(context!=null) {
        	context.setHostKeyVerification(hostKeyVerification);
        }

		context = con.getContext(SshConnector.SSH2);
		if(context!=null) {
			context.setHostKeyVerification(hostKeyVerification);
		}
		SshClient client = con.connect(new SocketTransport(profile.getURI()
				.getHost(),
                profile.getURI().getPort()==-1 ? 22 : profile.getURI().getPort()), 
                profile.getUsername(), true);
		ident = client.getRemoteIdentification();
		return client;
	}

	public void disconnect() throws IOException {
		// Only the channel is closed here; the client is dropped by the session listener once its
		// channel count reaches zero.
		if (session != null && !session.isClosed()) {
			session.close();
			session = null;
		}
	}

	public int getDefaultEOL() {
		if (ssh != null && ssh.getRemoteIdentification() != null) {
			// EOL mode depends on whether the identification contains a newline
			int idx = ssh.getRemoteIdentification().indexOf('\n');
			// An identification containing a newline gives CR_LF, one without gives CR; before a
			// client exists the result is CR_LF.
			return idx != -1 ? Terminal.EOL_CR_LF : Terminal.EOL_CR;
		}
		return Terminal.EOL_CR_LF;
	}

	public InputStream getErrorInputStream() {
		return err;
	}

	public String getHostDescription() {
		// Empty string until createClient has run.
		return ident == null ? "" : ident;
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public ResourceProfile<? extends ProfileTransport<Terminal>> getProfile() {
		return profile;
	}

	public String getProtocolDescription() {
		return "SSH";
	}

	public Object getProvider() {
		return ssh;
	}

	@Override
	public Terminal getHandler() {
		return terminal;
	}

	public String getTransportDescription() {
		return "Socket";
	}

	@Override
	public void init(Terminal terminal) {
		this.terminal = terminal;
	}

	public boolean isCloneTransportSupported() {
		return true;
	}

	public boolean isConnected() {
		// Both client and session must be live.
		return ssh != null && ssh.isConnected() && session != null
				&& !session.isClosed();
	}

	public boolean isConnectionPending() {
		return false;
	}

	public boolean isProtocolSecure() {
		return true;
	}

	public boolean isTransportSecure() {
		return false;
	}

	public void setScreenSize(int w, int h) {
		if (session != null) {
			try {
				if (!session.isClosed()) {
					// A closed session is skipped, and any SshException is only printed, so
					// callers never see a resize failure.
					session.changeTerminalDimensions(w, h, w, h);
				}
			} catch (SshException e) {
				e.printStackTrace();
			}
		}
	}

	protected SshAuthentication createAuthentication(
			ResourceProfile<? extends ProfileTransport<Terminal>> profile)
			throws IOException, InvalidPassphraseException {
		String username = profile.getUsername();
		PasswordAuthentication pwd = new PasswordAuthentication();
		pwd.setUsername(username);
		// A password stored in the profile is used as is; only a missing one triggers the terminal
		// prompt, where an empty line gives an empty password, not null.
		char[] password = profile.getPassword() == null ? null : profile
				.getPassword().toCharArray();
		if (password == null) {
			ScreenInput reader = new ScreenInput(getHandler());
			password = reader.readLine("Password: ").toCharArray();
		}
		if (password != null) {
			pwd.setPassword(new String(password));
		}
		return pwd;
	}

	protected boolean createSession() throws SshException,
			ChannelOpenException, SshIOException {
		session = ssh.openSessionChannel();
		session.addChannelEventListener(new ChannelAdapter() {
			public void channelClosed(SshChannel channel) {
				if (ssh != null && ssh.isConnected()
						&& ssh.getChannelCount() == 0) {
					ssh.disconnect();
					ssh = null;
				}
			}
		});
		// If the server refuses the pseudo terminal, no shell starts, the streams keep their
		// earlier values and false is returned.
		if (session.requestPseudoTerminal(terminal.getTerminalType(), terminal
				.getColumns(), terminal.getRows(), 0, 0)) {
			session.startShell();
			in = session.getInputStream();
			out = session.getOutputStream();
			err = session.getStderrInputStream();
			return true;
		}
		return false;
	}
	
	protected void updateInfo() throws IOException {
		// This local copy hides the field, so the field is not updated here.
		String ident = ssh.getRemoteIdentification();
		new ScreenOutput(terminal).printStringNewline(ident);
		int idx = ident.indexOf('\n');
		// Same newline rule as getDefaultEOL, applied to how the terminal sends line ends.
		terminal.setInputEOL(idx != -1 ? Terminal.EOL_CR_LF : Terminal.EOL_CR);
	}
}
