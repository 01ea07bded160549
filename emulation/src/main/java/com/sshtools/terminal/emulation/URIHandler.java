package com.sshtools.terminal.emulation;

import java.net.URI;

/**
 * Receives mouse activity over URIs found in the terminal text.
 */
public interface URIHandler {
	void clicked(URI uri, int button);

	void pressed(URI uri, int button);

	void released(URI uri, int button);

	void entered(URI uri);

	void exited(URI uri);
}
