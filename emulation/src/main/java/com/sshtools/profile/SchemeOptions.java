package com.sshtools.profile;

/**
 * Options a scheme keeps for a {@link ResourceProfile}.
 */
public interface SchemeOptions {

	/**
	 * @return name of the scheme these options were created for
	 */
	String getScheme();

	/**
	 * @param schemeName scheme name
	 * @return whether these options may be used with the scheme
	 */
	boolean isAppropriateForScheme(String schemeName);
}
