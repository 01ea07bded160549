/*
 * Runs URI checks on a daemon Timer. restartTimer cancels any pending task and schedules
 * checkForUri after delay, so only the latest restart fires. stopTimer cancels the timer itself.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.vt.URIHandler;
import com.sshtools.terminal.vt.commonawt.CommonAWTURIFinder;

import java.util.Timer;
import java.util.TimerTask;

public class AWTURIFinder extends CommonAWTURIFinder {

	private Timer timer;
	private TimerTask timerTask;
	
	public AWTURIFinder(AWTTerminalPanel display, URIHandler uriHandler) {
		super(display, uriHandler);
		
		// Passing true makes the timer thread a daemon, so it does not keep the JVM running.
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
	
	protected synchronized void stopTimer() {
		timer.cancel();
		timer = null;
	}
}
