package com.sshtools.terminal.schemes.bsd;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "rlogin" profiles: <code>rlogin://user@host</code>.
 */
public class RLoginSchemeHandler extends SchemeHandler {

	public RLoginSchemeHandler() {
		super("rlogin", "Remote login");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new RLoginTerminalProtocolTransport();
	}
}
