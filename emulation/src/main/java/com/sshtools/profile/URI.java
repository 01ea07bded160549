package com.sshtools.profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A resource location of the form
 * <code>scheme:[//[userinfo@]host[:port]][path]</code>, for example
 * <code>ssh://joe@localhost:2222</code> or <code>native:</code>. Parts that
 * are missing are null, and a missing port is -1.
 */
public class URI {

	private static final Pattern PATTERN = Pattern.compile("([A-Za-z][A-Za-z0-9+.-]*):(?://([^/]*))?(.*)", Pattern.DOTALL);

	private String uri;
	private String scheme;
	private String userinfo;
	private String host;
	private int port = -1;
	private String path;

	public URI(String uri) throws MalformedURIException {
		this.uri = uri;
		Matcher m = PATTERN.matcher(uri);
		if (!m.matches())
			throw new MalformedURIException("No scheme in '" + uri + "'.");
		scheme = m.group(1);
		path = m.group(3);
		String authority = m.group(2);
		if (authority != null) {
			int idx = authority.lastIndexOf('@');
			if (idx != -1) {
				userinfo = authority.substring(0, idx);
				authority = authority.substring(idx + 1);
			}
			idx = authority.lastIndexOf(':');
			if (idx != -1) {
				try {
					port = Integer.parseInt(authority.substring(idx + 1));
				} catch (NumberFormatException nfe) {
					throw new MalformedURIException("Invalid port in '" + uri + "'.");
				}
				authority = authority.substring(0, idx);
			}
			host = authority.equals("") ? null : authority;
		}
	}

	public String getScheme() {
		return scheme;
	}

	/**
	 * @return user and optional password (<code>user:password</code>), or null
	 */
	public String getUserinfo() {
		return userinfo;
	}

	public String getHost() {
		return host;
	}

	/**
	 * @return port, or -1 if none was given
	 */
	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return uri;
	}

	/**
	 * Thrown when a string cannot be parsed as a {@link URI}.
	 */
	public static class MalformedURIException extends Exception {

		private static final long serialVersionUID = 1L;

		public MalformedURIException(String message) {
			super(message);
		}
	}
}
