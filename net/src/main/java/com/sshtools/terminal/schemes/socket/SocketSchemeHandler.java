package com.sshtools.terminal.schemes.socket;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "socket" profiles: a raw TCP stream to
 * <code>socket://host:port</code>.
 */
public class SocketSchemeHandler extends SchemeHandler {

	public SocketSchemeHandler() {
		super("socket", "Raw TCP socket");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new SocketTerminalProtocolTransport();
	}
}
