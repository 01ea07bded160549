/*
 * Connects a virtual terminal to a remote SSH shell through the sshapi library. init must bind the
 * terminal before anything else. connect then builds a client from the profile, prints the server
 * identification, authenticates by password and opens a shell sized to the emulation, exposing the
 * shell's input, output and extended streams. cloneVirtualSession opens another shell on the same
 * connected client for a second terminal. disconnect closes this transport's shell and drops the
 * client only once no channels remain on it.
 */
package com.sshtools.terminal.schemes.ssh;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.virtualsession.VirtualSession;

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

public class SshTerminalProtocolTransport implements TerminalProtocolTranport {
    
    protected InputStream in;
    protected InputStream err;
    protected OutputStream out;
    protected SshClient ssh;
    protected SshShell session;
    protected VirtualTerminal terminal;
    protected ResourceProfile profile;

    // Host key validator, or null to use the provider's default host key validation
    protected SshHostKeyValidator hostKeyVerification;
    protected String ident;

    @Override
    public void disconnect() throws IOException {
        // Records the client's state before the shell is closed; the client is disconnected only
        // if it was and still is connected and has no channels left, so a client shared with
        // cloned transports stays up while their shells are open.
        boolean wasConnected = ssh != null && ssh.isConnected();
        if(session!=null && session.isOpen()) {
            try {
                session.close();
            } catch (SshException e) {
            }
            // Clearing the shell makes isConnected report false and lets a repeated disconnect
            // skip the close; errors from closing are ignored.
            session = null;
        }
        if(wasConnected && ssh!=null &&  ssh.isConnected()) {
            if(ssh.getChannelCount()==0) {
                try {
                    ssh.disconnect();
                } catch (SshException e) {
                }
                ssh = null;
            }
        }
    }

    public SshClient createClient(ResourceProfile profile) throws SshException, IOException {
        SshConfiguration config = new SshConfiguration();
        config.setHostKeyValidator(hostKeyVerification);
        SshProvider provider = DefaultProviderFactory.getInstance().getProvider(config);
        SshClient client = provider.createClient(config);        
        client.connect(profile.getUsername(), profile.getURI().getHost(), profile.getURI().getPort() == -1 ? 22 : profile.getURI().getPort());
        ident = client.getRemoteIdentification();
        return client;
    }

    @Override
    public ProfileTransport cloneVirtualSession(VirtualSession session) throws CloneNotSupportedException, ProfileException {
        
        // A clone reuses this transport's client, so that client must be connected with an open
        // shell.
        if(!isConnected())
            throw new ProfileException("Not connected.");
        
        SshTerminalProtocolTransport pt = new SshTerminalProtocolTransport();
        pt.init(session);
        pt.profile = profile;
        try {
            VirtualTerminal virtualTerminal = (VirtualTerminal)session;
            TerminalEmulation emulation = virtualTerminal.getEmulation();
            // The new shell is sized from the target terminal's emulation, not from this
            // transport's terminal.
            pt.session = ssh.createShell(emulation.getTerminalType(), emulation.getWidth(), emulation.getHeight(), 0, 0, null);
            pt.session.open();
            // The client is shared, not reconnected, so either transport's disconnect leaves it up
            // while the other's shell channel is still open.
            pt.ssh = ssh;
            pt.in = pt.session.getInputStream();
            pt.out = pt.session.getOutputStream();
            pt.err = pt.session.getExtendedInputStream();
            pt.updateInfo();
            // Hands the new transport to the virtual session. Any failure in these steps becomes a
            // ProfileException.
            session.connect(pt);
            return pt;
        } catch (Exception sshe) {
            throw new ProfileException("Failed to clone.", sshe);
        }
    }

    @Override
    public String getHostDescription() {
        return ident == null ? "" : ident;
    }

    @Override
    public VirtualSession getVirtualSession() {
        return terminal;
    }

    @Override
    public Object getProvider() {
        return ssh;
    }

    @Override
    public boolean connect(ResourceProfile profile, Object parentUIComponent)
            throws ProfileException, AuthenticationException {
        try {
            this.profile = profile;
            // init must run first, because the identification, password prompt and shell size all
            // use the terminal.
            if(terminal==null)
                throw new ProfileException("No virtual terminal.");
            ssh = createClient(profile);
            updateInfo();
            // On failed authentication the client is disconnected and false returned; no shell is
            // opened.
            if(!doAuthentication()) {
                ssh.disconnect();
                return false;
            }
            // The shell uses the emulation's terminal type and its columns and rows.
            session = ssh.createShell(terminal.getEmulation().getTerminalType(), terminal.getEmulation().getColumns(), terminal.getEmulation().getRows(), 0, 0, null);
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

    protected boolean doAuthentication() throws SshException {
        SshPasswordAuthenticator pwd = new SshPasswordAuthenticator() {

            @Override
            public char[] promptForPassword(SshClient client, String message) {
                // A password stored in the profile is used directly; otherwise the user is
                // prompted on the terminal and the typed line is sent.
                char[] password = profile.getPassword() == null ? null : profile.getPassword().toCharArray();
                if(password==null) {
                    terminal.getEmulation().putString("Password: ");
                    password = terminal.getEmulation().readLine().toCharArray();
                }
                return password;
            }

            @Override
            public String getTypeName() {
                return "password";
            }
            
        };
        // Returns whether the server accepted the password.
        return ssh.authenticate(pwd);
    }

    @Override
    public ResourceProfile getProfile() {
        return profile;
    }

    @Override
    public int getDefaultEOL() {
        // Same rule as updateInfo: 1 when the remote identification contains a newline, otherwise
        // 2; 1 also when there is no client or identification.
        if(ssh!=null && ssh.getRemoteIdentification()!=null) {
            int idx = ssh.getRemoteIdentification().indexOf('\n');
            return idx != -1 ? 1 : 2;
        }
        else
            return 1;
    }

    @Override
    public void setScreenSize(int w, int h) {
        if(session!=null) {
            try {
                if(session.isOpen())
                    session.requestPseudoTerminalChange(w, h, 0, 0);
            } catch (SshException e) {
                // Resize failures are printed and otherwise ignored; with no shell or a closed
                // one, nothing is sent.
                e.printStackTrace();
            }
        }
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
    public InputStream getErrorInputStream() {
        return err;
    }

    @Override
    public boolean isConnected() {
        // Connected means both the client and this transport's own shell are open; a connected
        // client whose shell was closed counts as not connected.
        return    ssh!=null && ssh.isConnected() 
                    &&  session!=null && session.isOpen();
    }

    @Override
    public void init(VirtualSession session) {
        terminal = (VirtualTerminal) session;
    }
    
    protected void updateInfo() {
        String ident = ssh.getRemoteIdentification();
        // The identification is echoed to the terminal followed by a line feed and carriage
        // return.
        terminal.getEmulation().putString(ident + "\n\r");
        int idx = ident.indexOf('\n');
        // The EOL mode depends on whether the identification string contains a newline: with one
        // it is 1, without it is 2.
        terminal.getEmulation().setEOL(idx != -1 ? 1 : 2);
    }
    
    @Override
    public boolean isConnectionPending() {
        return false;
    }
    
    @Override
    public boolean isCloneVirtualSessionSupported() {
        return false;
    }

    @Override
    public String getProtocolDescription() {
        return "SSH";
    }

    @Override
    public String getTransportDescription() {
        return "Socket";
    }
    
    public boolean isProtocolSecure() {
        return true;
    }
    
    public boolean isTransportSecure() {
        return false;
    }

}
