package com.sshtools.terminal.vt.javafx;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * Collects Runnables queued from other threads and runs them together in a
 * single pass on the FX Thread. Runnables queued from the FX Thread itself are
 * run immediately.
 */
public class JavaFXThread implements Runnable {
	
	private static JavaFXThread instance = new JavaFXThread();
	
	public static JavaFXThread get() {
		return instance;
	}
	
	private List<Runnable> runnables = new ArrayList<>(2000);
	private List<Runnable> running = new ArrayList<>(2000);
	/**
	 * True while a runLater pass is pending, so many queue calls between passes schedule only one
	 * pass.
	 */
	private boolean queueing;

	@Override
	public void run() {
		synchronized (runnables) {
			queueing = false;
			// The batch is copied under the lock and run outside it. Runnables queued while it
			// runs land in the next pass.
			running.addAll(runnables);
			runnables.clear();
		}
		try {
			for(Runnable r : running) 
				r.run();
		} finally {
			running.clear();
		}
	}

	/**
	 * Queue the runnable. It will always be executed on the FX Thread.
	 */
	public void queue(Runnable runnable) {
		if(Platform.isFxApplicationThread())
			runnable.run();
		else {
			synchronized (runnables) {
				runnables.add(runnable);
				if(!queueing) {
					queueing = true;
					Platform.runLater(this);
				}
			}
		}
	}

}
