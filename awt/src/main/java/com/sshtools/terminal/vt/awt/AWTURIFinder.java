package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.emulation.URIHandler;
import com.sshtools.terminal.vt.commonawt.CommonAWTURIFinder;

public class AWTURIFinder extends CommonAWTURIFinder<AWTTerminalPanel>  {

	
	/**
	 * Binds the shared AWT URI finder to an AWT terminal panel.
	 */
	public AWTURIFinder(AWTTerminalPanel terminal, URIHandler uriHandler) {
		super(terminal, uriHandler);
	}
}
