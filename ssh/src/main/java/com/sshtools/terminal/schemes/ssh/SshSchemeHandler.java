/*
 * Registers the "ssh" scheme with the description "SSH" and builds transports for it. No scheme
 * options are supplied, and each profile gets a fresh SshTerminalProtocolTransport that is not yet
 * connected.
 */
package com.sshtools.terminal.schemes.ssh;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

public class SshSchemeHandler extends SchemeHandler {

    public SshSchemeHandler() {
        super("ssh", "SSH");
    }

    @Override
    public SchemeOptions createSchemeOptions() {
        return null;
    }

    @Override
    public ProfileTransport<?> createProfileTransport(ResourceProfile profile)
                    throws ProfileException, IOException,
                    AuthenticationException {
        // The profile is not used here; it reaches the transport later, through connect().
        return new SshTerminalProtocolTransport();
    }

}
