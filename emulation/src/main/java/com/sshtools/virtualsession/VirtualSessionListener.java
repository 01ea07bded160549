package com.sshtools.virtualsession;

/**
 * Told of a {@link VirtualSession}'s connection, title and traffic.
 */
public interface VirtualSessionListener {

	void connected(VirtualSession session);

	void disconnected(VirtualSession session, Throwable cause);

	void titleChanged(VirtualSession session, String title);

	void dataSent(VirtualSession session, byte[] data, int len);

	void dataReceived(VirtualSession session, byte[] data, int len);
}
