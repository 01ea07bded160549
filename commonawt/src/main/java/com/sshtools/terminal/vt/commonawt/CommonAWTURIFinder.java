/*
 * Watches mouse movement and clicks on the terminal's AWT component and passes positions and
 * buttons to the shared link-detection logic. It also swaps in a hand cursor while the pointer is
 * over a link. The constructor registers the listeners and dispose removes them. Any handler whose
 * link call reports the event as handled consumes it.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.AbstractURIFinder;
import com.sshtools.terminal.emulation.URIHandler;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public abstract class CommonAWTURIFinder<D extends CommonAWTTerminalPanel<?>> extends AbstractURIFinder
		implements MouseMotionListener, MouseListener {

	private Cursor oldCursor;
	private Component component;

	public CommonAWTURIFinder(D display, URIHandler uriHandler) {
		super(display.getViewport(), uriHandler);
		// The component comes from the inherited emulation's display and must be an AWT Component
		// for the cast to succeed.
		this.component = (Component) emulation.getDisplay();
		component.addMouseMotionListener(this);
		component.addMouseListener(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		component.removeMouseMotionListener(this);
		component.removeMouseListener(this);
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		mouseMovedOverComponent(e.getX(), e.getY());
		checkForUri();
	}

	public void mouseClicked(MouseEvent e) {
		if (linkClicked(e.getButton()))
			e.consume();
	}

	public void mousePressed(MouseEvent e) {
		/*
		 * Double check the position before trying the click.
		 */
		checkForUri();
		if (linkPressed(e.getButton()))
			e.consume();
	}

	public void mouseReleased(MouseEvent e) {
		if (linkReleased(e.getButton()))
			e.consume();
	}

	public void mouseEntered(MouseEvent e) {
		// The entry position is recorded first so the link check uses it.
		mouseEnteredComponent(e.getX(), e.getY());
		checkForUri();
	}

	public void mouseExited(MouseEvent e) {
		// The link check runs before the position is cleared, so it still sees the last point
		// inside the component.
		checkForUri();
		mouseLeftComponent();
	}

	protected void returnToNormalCursor() {
		component.setCursor(oldCursor);
	}

	protected void showLinkCursor() {
		// The cursor in place before the hand appears is saved, so returnToNormalCursor can put it
		// back.
		oldCursor = component.getCursor();
		component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
