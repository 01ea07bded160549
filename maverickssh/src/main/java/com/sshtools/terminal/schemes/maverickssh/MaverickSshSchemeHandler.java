package com.sshtools.terminal.schemes.maverickssh;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "ssh" profiles; every transport it creates is a new,
 * unconnected {@link MaverickSshTerminalProtocolTransport}, which authenticates with password.
 */
public class MaverickSshSchemeHandler extends SchemeHandler {

	public MaverickSshSchemeHandler() {
		super("ssh", "SSH");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new MaverickSshTerminalProtocolTransport();
	}
}
