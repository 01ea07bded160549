package com.sshtools.terminal.schemes.bsd;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "rsh" profiles: <code>rsh://user@host/command</code>.
 */
public class RCommandSchemeHandler extends SchemeHandler {

	public RCommandSchemeHandler() {
		super("rsh", "Remote shell command");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new RCommandTerminalProtocolTransport();
	}
}
