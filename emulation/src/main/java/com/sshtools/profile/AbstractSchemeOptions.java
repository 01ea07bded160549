package com.sshtools.profile;

/**
 * Base of scheme options that records the scheme they belong to.
 */
public abstract class AbstractSchemeOptions implements SchemeOptions {

	private String scheme;

	protected AbstractSchemeOptions(String scheme) {
		this.scheme = scheme;
	}

	@Override
	public String getScheme() {
		return scheme;
	}
}
