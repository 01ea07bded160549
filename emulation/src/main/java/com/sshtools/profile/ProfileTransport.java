package com.sshtools.profile;

import java.io.IOException;

/**
 * A connection to the resource a {@link ResourceProfile} describes, made for
 * a handler of type T (for example a terminal).
 *
 * @param <T> type of the object the transport serves
 */
public interface ProfileTransport<T> {

	/**
	 * Set the object this transport serves. Called before
	 * {@link #connect(ResourceProfile, Object)}.
	 */
	void init(T handler);

	T getHandler();

	/**
	 * @return true if connected, false if the connection was refused
	 */
	boolean connect(ResourceProfile<? extends ProfileTransport<T>> profile, Object parentUIComponent)
			throws ProfileException, AuthenticationException;

	void disconnect() throws IOException;

	boolean isConnected();

	boolean isConnectionPending();

	ResourceProfile<? extends ProfileTransport<T>> getProfile();

	/**
	 * Open another transport over the same connection for a new handler.
	 */
	ProfileTransport<T> cloneTransport(T handler) throws CloneNotSupportedException, ProfileException;

	boolean isCloneTransportSupported();

	String getHostDescription();

	String getProtocolDescription();

	String getTransportDescription();

	boolean isProtocolSecure();

	boolean isTransportSecure();

	/**
	 * @return the underlying library object (client, process, ...)
	 */
	Object getProvider();
}
