package com.sshtools.terminal.vt;

import com.sshtools.profile.ResourceProfile;

/**
 * Helpers shared by the {@link VirtualTerminal} implementations.
 */
public class TerminalUtil {

	/**
	 * Apply a profile to a terminal; the terminal takes the profile, and with
	 * it its title.
	 */
	@SuppressWarnings("rawtypes")
	public static void setVirtualTerminalProperties(ResourceProfile profile, VirtualTerminal terminal) {
		terminal.setProfile(profile);
	}
}
