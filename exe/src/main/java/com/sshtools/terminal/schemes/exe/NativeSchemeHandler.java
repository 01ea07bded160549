/*
 * Supplies the "native" scheme: createProfileTransport ignores the profile and returns a new
 * transport, and createSchemeOptions builds options tagged with this handler's name.
 */
package com.sshtools.terminal.schemes.exe;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.profile.SchemeOptions;

import java.io.IOException;

public class NativeSchemeHandler extends SchemeHandler {

	public NativeSchemeHandler() {
		super("native", "Executes native programs");
	}

	@Override
	public ProfileTransport<?> createProfileTransport(ResourceProfile profile)
			throws ProfileException, IOException, AuthenticationException {
		// Each call returns a fresh, unconnected transport; the profile is only read later, when
		// connect is called.
		return new NativeTerminalProtocolTransport();
	}

	@Override
	public SchemeOptions createSchemeOptions() {
		return new NativeSchemeOptions(getName());
	}

}
