package com.sshtools.terminal.schemes.maverickssh;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

/**
 * Scheme handler for "sshpk" profiles; every transport it creates is a new,
 * unconnected {@link MaverickSshPkTerminalProtocolTransport}, which authenticates with a private key.
 */
public class MaverickSshPkSchemeHandler extends SchemeHandler {

	public MaverickSshPkSchemeHandler() {
		super("sshpk", "SSH (public key)");
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return null;
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException {
		return new MaverickSshPkTerminalProtocolTransport();
	}
}
