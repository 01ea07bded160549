/*
 * Debounces URI detection for an AWT terminal panel: restartTimer cancels any pending task and
 * schedules checkForUri after the inherited delay, so a burst of restarts yields one check, run on
 * the timer's thread.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.emulation.URIHandler;
import com.sshtools.terminal.vt.commonawt.CommonAWTURIFinder;

import java.util.Timer;
import java.util.TimerTask;

public class AWTURIFinder extends CommonAWTURIFinder<AWTTerminalPanel>  {

	private Timer timer;
	private TimerTask timerTask;
	
	public AWTURIFinder(AWTTerminalPanel terminal, URIHandler uriHandler) {
		super(terminal, uriHandler);

		// Daemon thread, so it does not keep the JVM running.
		timer = new Timer(true);
	}

	protected synchronized void restartTimer() {
		if (timerTask != null)
			timerTask.cancel();
		timerTask = new TimerTask() {
			public void run() {
				checkForUri();
			}
		};
		timer.schedule(timerTask, delay);
	}
	
	/**
	 * Cancels the pending check; restartTimer may schedule a new one.
	 */
	protected synchronized void stopTimer() {
		if (timerTask != null)
			timerTask.cancel();
	}
}
