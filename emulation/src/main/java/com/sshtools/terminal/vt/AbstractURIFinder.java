package com.sshtools.terminal.vt;

import com.sshtools.terminal.emulation.URIHandler;
import com.sshtools.terminal.emulation.VDUDisplay;

/**
 * Finds URIs in the text under the mouse pointer of a display.
 */
public abstract class AbstractURIFinder extends com.sshtools.terminal.emulation.AbstractURIFinder {

	protected AbstractURIFinder(VDUDisplay<?> display, URIHandler uriHandler) {
		super(display, uriHandler);
	}
}
