package com.sshtools.terminal.schemes.telnet;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "telnet" profiles.
 */
public class TelnetSchemeHandler extends SchemeHandler {

	public TelnetSchemeHandler() {
		super("telnet", "Telnet");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new TelnetTerminalProtocolTransport();
	}
}
