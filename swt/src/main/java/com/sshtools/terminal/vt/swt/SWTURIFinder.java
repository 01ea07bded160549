/*
 * Turns mouse activity on a SWTTerminalPanel into input for the URI-finding logic in the
 * superclass. Mouse moves restart a one-shot timer whose task calls checkForUri, and button events
 * are passed on as link press, release and click. Cursor changes are posted to the SWT UI thread,
 * where they swap in a hand cursor that this object creates and disposes.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.vt.AbstractURIFinder;
import com.sshtools.terminal.vt.URIHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;

public class SWTURIFinder extends AbstractURIFinder implements MouseMoveListener, MouseListener {

	/**
	 * Daemon timer, so a pending check never keeps the JVM alive.
	 */
	private Timer timer;
	private TimerTask timerTask;
	private Cursor oldCursor;
	private Cursor handCursor;
	/**
	 * Guards the timer and timerTask against a restart and a stop running at the same time.
	 */
	private Object lock = new Object ();

	public SWTURIFinder(SWTTerminalPanel display,
			URIHandler uriHandler) {
		super(display, uriHandler);
		timer = new Timer (true);
		display.addMouseListener (this);
		display.addMouseMoveListener (this);
		handCursor = new Cursor (display.getControl().getDisplay(), SWT.CURSOR_HAND);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		((SWTTerminalPanel)display).removeMouseListener (this);
		((SWTTerminalPanel)display).removeMouseMoveListener (this);		
		// Queued behind the cursor changes already pending, which may still use the hand cursor.
		((SWTTerminalPanel)display).getControl().getDisplay().asyncExec (handCursor::dispose);
	}

	@Override
	protected void restartTimer() {
		// The previous task is cancelled first, so only the last movement within delay
		// milliseconds triggers a check.
		synchronized (lock) {
			if (timerTask != null)
				timerTask.cancel();
			timerTask = new TimerTask () {
				public void run () {
					checkForUri ();
				}
			};
			timer.schedule (timerTask, delay);
		}
	}

	@Override
	protected void stopTimer() {
		synchronized (lock) {
			timer.cancel();
		}
	}

	@Override
	protected void returnToNormalCursor() {
		((SWTTerminalPanel)display).getControl().getDisplay().asyncExec (new Runnable () {
			public void run() {
				((SWTTerminalPanel)display).getControl().setCursor (oldCursor);
			}
		});
	}

	@Override
	protected void showLinkCursor() {
		((SWTTerminalPanel)display).getControl().getDisplay().asyncExec (new Runnable () {
			public void run() {
				// Saves the current cursor so returnToNormalCursor can put it back.
				oldCursor = ((SWTTerminalPanel)display).getControl().getCursor();
				((SWTTerminalPanel)display).getControl().setCursor (handCursor);
			}
		});
	}

	/**
	 * Button numbers pass straight through to the superclass.
	 */
	public void mouseDoubleClick(MouseEvent e) {
		linkClicked (e.button);
	}

	public void mouseDown(MouseEvent e) {
		linkPressed (e.button);
	}

	public void mouseUp(MouseEvent e) {
		linkReleased (e.button);
	}

	public void mouseMove(MouseEvent e) {
		mouseMovedOverComponent (e.x, e.y);
	}
}
