/*
 * Binds toolkit threading to AWT's event dispatch thread: work is queued with invokeLater, and the
 * thread check asks EventQueue.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.commonawt.CommonAWTToolkit;

import java.awt.EventQueue;

public class AWTToolkit extends CommonAWTToolkit {

	public AWTToolkit() {
		
	}

	public void runOnToolkitThread(Runnable r) {
		EventQueue.invokeLater(r);				
	}

	public boolean isOnToolkitThread() {
		return EventQueue.isDispatchThread();
	}

}
