package com.sshtools.profile;

import java.io.IOException;

/**
 * Describes a resource to connect to: its {@link URI}, the credentials taken
 * from the URI, and the options of its scheme. The transport is created by
 * the scheme's {@link SchemeHandler}.
 *
 * @param <T> type of transport
 */
public class ResourceProfile<T extends ProfileTransport<?>> {

	private URI uri;
	private String name;
	private String username;
	private String password;
	private SchemeOptions schemeOptions;

	/**
	 * The name is the URI's text, and user and password are taken from its
	 * user info (<code>user:password@</code>).
	 */
	public ResourceProfile(URI uri) {
		this.uri = uri;
		name = uri.toString();
		String userinfo = uri.getUserinfo();
		if (userinfo != null) {
			int idx = userinfo.indexOf(':');
			username = idx == -1 ? userinfo : userinfo.substring(0, idx);
			password = idx == -1 ? null : userinfo.substring(idx + 1);
		}
	}

	public URI getURI() {
		return uri;
	}

	public String getName() {
		return name;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * @return password, or null if none is stored and the user should be asked
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Options of the given class. On first use they are created by the scheme's
	 * handler and kept with the profile.
	 *
	 * @return options, or null if the scheme has none of that class
	 */
	public synchronized SchemeOptions getSchemeOptions(Class<? extends SchemeOptions> optionsClass) {
		if (schemeOptions == null) {
			SchemeHandler handler = ConnectionManager.getInstance().getSchemeHandler(uri.getScheme());
			if (handler != null)
				schemeOptions = handler.createSchemeOptions();
		}
		return optionsClass.isInstance(schemeOptions) ? schemeOptions : null;
	}

	/**
	 * Create a new, unconnected transport with the handler registered for the
	 * URI's scheme.
	 */
	@SuppressWarnings("unchecked")
	public T createProfileTransport() throws ProfileException, IOException, AuthenticationException {
		SchemeHandler handler = ConnectionManager.getInstance().getSchemeHandler(uri.getScheme());
		if (handler == null)
			throw new ProfileException("No handler for scheme '" + uri.getScheme() + "'.");
		return (T) handler.createProfileTransport(this);
	}
}
