/*
 * Connects a terminal emulator to a remote shell over SSHAPI and hands the shell's streams to the
 * emulator. The caller must call init() with an emulator before connect(). connect() first opens
 * the client in createClient(), and updateInfo() then writes the server identification and sets
 * the input EOL. Next doAuthentication() runs password authentication, and only then is a
 * pty-sized shell opened. cloneTransport() opens a second shell on the same client for another
 * emulator. disconnect() closes this transport's shell and drops the client only once no channels
 * remain open on it.
 */
package com.sshtools.terminal.schemes.ssh;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.sf.sshapi.DefaultProviderFactory;
import net.sf.sshapi.SshClient;
import net.sf.sshapi.SshConfiguration;
import net.sf.sshapi.SshException;
import net.sf.sshapi.SshProvider;
import net.sf.sshapi.SshShell;
import net.sf.sshapi.auth.SshPasswordAuthenticator;
import net.sf.sshapi.hostkeys.SshHostKeyValidator;

public class SshTerminalProtocolTransport implements
                TerminalProtocolTranport {
    /**
     * Host key validator, or null to use the provider's default host key
     * validation.
     */
    protected SshHostKeyValidator hostKeyVerification;
    /**
     * Stdout of the shell, set by connect() or cloneTransport().
     */
    protected InputStream in;
    protected OutputStream out;
    protected Terminal emulator;
    protected InputStream err;

    /**
     * Terminal shell session
     */
    protected SshShell session;
    protected SshClient ssh;
    /**
     * Remote identification taken in createClient(); getHostDescription() returns it, or "" before
     * any connection.
     */
    protected String ident;

    /**
     * Profile to use for credentials
     */
    protected ResourceProfile profile;

    @Override
    public ProfileTransport<Terminal> cloneTransport(Terminal emulator)
                    throws CloneNotSupportedException, ProfileException {
        // A clone reuses this client, so it needs a live client and an open shell.
        if (!isConnected()) {
            throw new ProfileException("Not connected.");
        }
        SshTerminalProtocolTransport pt = new SshTerminalProtocolTransport();
        pt.init(emulator);
        pt.profile = profile;
        try {
            pt.session = ssh.createShell(emulator.getTerminalType(),
                            emulator.getColumns(), emulator.getRows(), 0, 0, null);
            pt.session.open();
            // Both transports now hold the same client; see disconnect() for why closing one
            // leaves the other running.
            pt.ssh = ssh;
            pt.in = pt.session.getInputStream();
            pt.out = pt.session.getOutputStream();
            pt.err = pt.session.getExtendedInputStream();
            // Shows the identification on the new emulator and sets that emulator's input EOL.
            pt.updateInfo();
            return pt;
        } catch (Exception sshe) {
            throw new ProfileException("Failed to clone.", sshe);
        }
    }

    @Override
    public boolean connect(ResourceProfile profile,
                    Object parentUIComponent)
                    throws ProfileException, AuthenticationException {
        try {
            this.profile = profile;
            // init() must have been called first, because the emulator supplies the terminal type
            // and size.
            if (emulator == null) {
                throw new ProfileException("No virtual terminal.");
            }
            ssh = createClient(profile);
            // Runs before authentication, so the identification appears on screen ahead of any
            // password prompt.
            updateInfo();
            // On failed authentication no shell is opened and the client is disconnected.
            if (!doAuthentication()) {
                ssh.disconnect();
                return false;
            }
            // The pty is sized from the emulator's columns and rows, with 0 for the pixel width
            // and height.
            session = ssh.createShell(emulator.getTerminalType(),
                            emulator.getColumns(), emulator.getRows(), 0, 0, null);
            session.open();
            in = session.getInputStream();
            out = session.getOutputStream();
            err = session.getExtendedInputStream();
            return true;
        } catch (IOException ioe) {
            throw new ProfileException(ioe);
        } catch (SshException sshe) {
            throw new ProfileException(sshe);
        }
    }

    public SshClient createClient(ResourceProfile profile)
                    throws SshException, IOException {
        SshConfiguration config = new SshConfiguration();
        // With no validator set, the provider's default host key check applies.
        if (hostKeyVerification != null) {
            config.setHostKeyValidator(hostKeyVerification);
        }
        /**
         * Get the SSHAPI provider
         */
        SshProvider provider = DefaultProviderFactory.getInstance().getProvider(config);
        /**
         * Create an SSH client
         */
        SshClient client = provider.createClient(config);
        /**
         * Connect
         */
        client.connect(profile.getUsername(), profile.getURI().getHost(),
                        profile.getURI().getPort() == -1 ? 22 : profile.getURI().getPort());
        ident = client.getRemoteIdentification();
        return client;
    }

    @Override
    public void disconnect() throws IOException {
        // The client's state, taken before the session is closed; the shell may be closed already
        // when the remote side has ended it.
        boolean wasConnected = ssh != null && ssh.isConnected();
        // Errors from closing the shell are ignored. The field is cleared only when the shell was
        // still open.
        if (session != null && session.isOpen()) {
            try {
                session.close();
            } catch (SshException e) {
            }
            session = null;
        }
        // A cloned shell shares this client, so the client is disconnected only when no channels
        // remain on it. For example, with two transports, the first disconnect leaves the client
        // up and the second takes it down.
        if (wasConnected && ssh != null && ssh.isConnected() && ssh.getChannelCount() == 0) {
            try {
                ssh.disconnect();
            } catch (SshException sshe) {
            }
            ssh = null;
        }
    }

    @Override
    public int getDefaultEOL() {
        // An identification such as "SSH-2.0-x" with no '\n' gives EOL_CR; with no client or
        // identification, the default is CR LF.
        if (ssh != null && ssh.getRemoteIdentification() != null) {
            /*
             * Guess the EOL sequence from the remote identification
             */
            int idx = ssh.getRemoteIdentification().indexOf('\n');
            // Same rule as updateInfo(): CR LF if the identification has a line feed, otherwise CR.
            return idx != -1 ? Terminal.EOL_CR_LF : Terminal.EOL_CR;
        }
        return Terminal.EOL_CR_LF;
    }

    @Override
    public InputStream getErrorInputStream() {
        return err;
    }

    @Override
    public String getHostDescription() {
        return ident == null ? "" : ident;
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public ResourceProfile getProfile() {
        return profile;
    }

    @Override
    public String getProtocolDescription() {
        return "SSH";
    }

    @Override
    public Object getProvider() {
        return ssh;
    }

    @Override
    public Terminal getHandler() {
        return emulator;
    }

    @Override
    public String getTransportDescription() {
        return "Socket";
    }

    @Override
    public void init(Terminal emulator) {
        this.emulator = emulator;
    }

    @Override
    public boolean isCloneTransportSupported() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // True only while both the client and this transport's own shell are up.
        return ssh != null && ssh.isConnected() && session != null && session.isOpen();
    }

    @Override
    public boolean isConnectionPending() {
        return false;
    }

    @Override
    public boolean isProtocolSecure() {
        return true;
    }

    @Override
    public boolean isTransportSecure() {
        return false;
    }

    @Override
    public void setScreenSize(int w, int h) {
        // Resize requests go only to an open shell, and failures are printed rather than thrown.
        if (session != null) {
            try {
                if (session.isOpen()) {
                    session.requestPseudoTerminalChange(w, h, 0, 0);
                }
            } catch (SshException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the provider's authentication result using a password-only authenticator; false
     * means connect() disconnects and opens no shell.
     */
    protected boolean doAuthentication() throws SshException {
        SshPasswordAuthenticator pwd = new SshPasswordAuthenticator() {
            @Override
            public String getTypeName() {
                return "password";
            }

            @Override
            public char[] promptForPassword(SshClient client,
                            String message) {
                // The profile's stored password is used whenever one is set.
                char[] password = profile.getPassword() == null ? null
                                : profile.getPassword().toCharArray();
                if (password == null) {
                    /*
                     * No stored password, so ask on the terminal
                     */
                    emulator.writeString("Password: ");
                    try {
                        // Reads one line typed on the terminal as the password; an IOException is
                        // rethrown unchecked.
                        password = new ConsoleReader(emulator).readLine(null).toCharArray();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
                return password;
            }
        };
        return ssh.authenticate(pwd);
    }

    protected void updateInfo() {
        String ident = ssh.getRemoteIdentification();
        // The identification is echoed with "\n\r" so the cursor starts on a fresh line.
        emulator.writeString(ident + "\n\r");
        /*
         * Guess the EOL sequence from the remote identification
         */
        int idx = ident.indexOf('\n');
        // Same test as getDefaultEOL(): a '\n' in the identification selects CR LF, otherwise CR.
        emulator.setInputEOL(idx != -1 ? Terminal.EOL_CR_LF : Terminal.EOL_CR);
    }
}
