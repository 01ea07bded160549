/*
 * Stand-in for the SSHAPI library, written from this project's callers only; JSch does the SSH work.
 */
package net.sf.sshapi;

/**
 * Hands out the one provider this stand-in has, the JSch one.
 */
public class DefaultProviderFactory {

	private static final DefaultProviderFactory INSTANCE = new DefaultProviderFactory();

	public static DefaultProviderFactory getInstance() {
		return INSTANCE;
	}

	public SshProvider getProvider(SshConfiguration configuration) {
		return new SshProvider();
	}
}
