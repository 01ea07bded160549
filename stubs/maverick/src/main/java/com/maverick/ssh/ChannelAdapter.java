/*
 * Stand-in for the Maverick SSH API, written from this project's callers only; JSch does the SSH work.
 */
package com.maverick.ssh;

/**
 * Told of channel events; override what you need.
 */
public class ChannelAdapter {

	public void channelClosed(SshChannel channel) {
	}
}
