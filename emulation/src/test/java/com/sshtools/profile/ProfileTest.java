/*
 * Checks how a profile reads its connection details from a URI, and what happens when a scheme has
 * no handler.
 */
package com.sshtools.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProfileTest {

	@Test
	void uriGivesUserPortAndLeavesMissingPartsEmpty() throws Exception {
		// The user information splits at its first colon only, so the password keeps its own colon
		// and reads "se:cret".
		var full = new ResourceProfile<>(new URI("ssh://joe:se:cret@example.org:2222/x"));
		assertEquals("joe", full.getUsername());
		assertEquals("se:cret", full.getPassword());
		assertEquals("example.org", full.getURI().getHost());
		assertEquals(2222, full.getURI().getPort());
		assertEquals("/x", full.getURI().getPath());

		var bare = new ResourceProfile<>(new URI("telnet://localhost"));
		// A URI without user information leaves the username and password null, and with no port
		// given the port reads -1.
		assertNull(bare.getUsername());
		assertNull(bare.getPassword());
		assertEquals(-1, bare.getURI().getPort());

		var local = new URI("native:");
		assertEquals("native", local.getScheme());
		assertNull(local.getHost());
		assertEquals("", local.getPath());

		// A string without a scheme, or a port that is not a number, is refused when the URI is
		// built.
		assertThrows(URI.MalformedURIException.class, () -> new URI("localhost"));
		assertThrows(URI.MalformedURIException.class, () -> new URI("ssh://host:port"));
	}

	@Test
	void unknownSchemeHasNoHandler() throws Exception {
		assertNull(ConnectionManager.getInstance().getSchemeHandler("nosuch"));
		// With no handler registered for the scheme, creating the transport throws and no scheme
		// options are found.
		var profile = new ResourceProfile<>(new URI("nosuch://host"));
		assertThrows(ProfileException.class, profile::createProfileTransport);
		assertNull(profile.getSchemeOptions(SchemeOptions.class));
	}
}
