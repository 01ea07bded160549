package com.sshtools.terminal.emulation;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Finds URIs in the text under the mouse pointer of a display and tells a {@link URIHandler}
 * about them. Toolkit subclasses feed it the mouse events and change the pointer.
 */
public abstract class AbstractURIFinder {
	private final static Pattern URI_PATTERN = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*://[^\\s\"'<>]+");

	protected final Viewport<?, ?> emulation;
	protected final VDUDisplay<?> display;
	protected final URIHandler uriHandler;
	/**
	 * Milliseconds the pointer rests before a subclass with a timer checks for a URI.
	 */
	protected int delay = 500;

	private int x = -1, y = -1;
	private URI uri;

	public AbstractURIFinder(Viewport<?, ?> emulation, URIHandler uriHandler) {
		this.emulation = emulation;
		this.display = emulation.getDisplay();
		this.uriHandler = uriHandler;
	}

	protected AbstractURIFinder(VDUDisplay<?> display, URIHandler uriHandler) {
		this(display.getViewport(), uriHandler);
	}

	/**
	 * Stop finding; a URI under the pointer is left.
	 */
	public void dispose() {
		stopTimer();
		setURI(null);
	}

	protected void mouseMovedOverComponent(int x, int y) {
		this.x = x;
		this.y = y;
		restartTimer();
	}

	protected void mouseEnteredComponent(int x, int y) {
		mouseMovedOverComponent(x, y);
	}

	protected void mouseLeftComponent() {
		x = y = -1;
		stopTimer();
		setURI(null);
	}

	/**
	 * Look for a URI at the last pointer position.
	 */
	protected void checkForUri() {
		URI found = null;
		if (x >= 0 && y >= 0) {
			synchronized (emulation.getBufferLock()) {
				var col = display.getColumnForX(x);
				var row = display.getRowForY(y);
				var data = emulation.getPage().data();
				if (row >= 0 && row < data.getLimit()) {
					var text = data.get(row).asString();
					var offset = text.offsetByCodePoints(0, Math.min(Math.max(0, col), text.codePointCount(0, text.length())));
					var m = URI_PATTERN.matcher(text);
					while (m.find()) {
						if (offset >= m.start() && offset < m.end()) {
							try {
								found = new URI(m.group().replaceAll("[.,;:)]+$", ""));
							} catch (URISyntaxException e) {
							}
							break;
						}
					}
				}
			}
		}
		setURI(found);
	}

	protected boolean linkClicked(int button) {
		if (uri == null)
			return false;
		uriHandler.clicked(uri, button);
		return true;
	}

	protected boolean linkPressed(int button) {
		if (uri == null)
			return false;
		uriHandler.pressed(uri, button);
		return true;
	}

	protected boolean linkReleased(int button) {
		if (uri == null)
			return false;
		uriHandler.released(uri, button);
		return true;
	}

	/**
	 * Called when the pointer moved; subclasses with a timer check for a URI once it has rested
	 * for {@link #delay} milliseconds.
	 */
	protected void restartTimer() {
	}

	protected void stopTimer() {
	}

	protected abstract void returnToNormalCursor();

	protected abstract void showLinkCursor();

	private void setURI(URI found) {
		if (found == null ? uri == null : found.equals(uri))
			return;
		if (uri != null) {
			returnToNormalCursor();
			uriHandler.exited(uri);
		}
		uri = found;
		if (uri != null) {
			showLinkCursor();
			uriHandler.entered(uri);
		}
	}
}
