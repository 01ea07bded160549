package com.sshtools.profile;

import java.io.IOException;

/**
 * Creates transports and options for one URI scheme. Handlers are registered
 * with the {@link ConnectionManager}.
 */
public abstract class SchemeHandler {

	private String name;
	private String description;

	protected SchemeHandler(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * @return scheme name, as used in a URI
	 */
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Create a new, unconnected transport for the profile.
	 */
	public abstract ProfileTransport<?> createProfileTransport(ResourceProfile<?> profile)
			throws ProfileException, IOException, AuthenticationException;

	/**
	 * @return new default options for this scheme, or null if it has none
	 */
	public abstract SchemeOptions createSchemeOptions();
}
