package com.sshtools.terminal.vt;

import java.net.URI;

/**
 * A {@link URIHandler} that does nothing, to extend.
 */
public class URIHandlerAdapter implements URIHandler {

	public void clicked(URI uri, int button) {
	}

	public void pressed(URI uri, int button) {
	}

	public void released(URI uri, int button) {
	}

	public void entered(URI uri) {
	}

	public void exited(URI uri) {
	}
}
