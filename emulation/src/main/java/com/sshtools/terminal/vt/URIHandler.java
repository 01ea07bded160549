package com.sshtools.terminal.vt;

/**
 * Receives mouse activity over URIs found in the terminal text.
 */
public interface URIHandler extends com.sshtools.terminal.emulation.URIHandler {
}
