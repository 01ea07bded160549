package com.sshtools.virtualsession;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;

/**
 * A session that joins a connected {@link ProfileTransport} to something the
 * user sees, kept by a {@link VirtualSessionManager}.
 */
@SuppressWarnings("rawtypes")
public interface VirtualSession {

	/**
	 * Called by the manager the session is added to.
	 */
	void init(VirtualSessionManager manager);

	VirtualSessionManager getVirtualSessionManager();

	/**
	 * Start exchanging data with a connected transport.
	 */
	void connect(ProfileTransport transport);

	/**
	 * @param doDisconnect whether to close the streams and the transport too
	 * @param cause why, or null
	 */
	void disconnect(boolean doDisconnect, Throwable cause);

	ProfileTransport getTransport();

	boolean isConnected();

	void reset();

	String getSessionTitle();

	void setProfile(ResourceProfile profile);

	ResourceProfile getProfile();

	void setVirtualSessionProperties(ResourceProfile profile);

	void addVirtualSessionListener(VirtualSessionListener listener);

	void removeVirtualSessionListener(VirtualSessionListener listener);
}
