/*
 * A vertical AWT scroll bar that turns its own adjustment events into ScrollEvents for registered
 * ScrollListeners. Either constructor or init hands the bar to a panel or terminal display. The
 * bar listens to itself, so each value change builds one ScrollEvent carrying the new value and
 * passes it to every listener, newest first.
 */
package com.sshtools.terminal.vt.awt;

import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminalComponent;

import java.awt.Component;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.LinkedList;
import java.util.List;

public class AWTScrollBar extends Scrollbar implements VDUScrollBar<Scrollbar>, AdjustmentListener,
		CommonAWTVirtualTerminalComponent {

	private static final long serialVersionUID = -8530774730580093060L;

	private List<ScrollListener> listenerList = new LinkedList<ScrollListener>();
	private VirtualTerminal terminal;

	public AWTScrollBar() {
		super();
		setOrientation(Scrollbar.VERTICAL);
		// Listening to itself is what routes user drags and clicks into adjustmentValueChanged.
		addAdjustmentListener(this);
	}

	public AWTScrollBar(AWTTerminalPanel display) {
		this();
		display.setScrollBar(this);
	}

	@Override
	public void addScrollListener(ScrollListener listener) {
		listenerList.add(listener);
	}

	public void removeScrollListener(ScrollListener listener) {
		listenerList.remove(listener);
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		ScrollEvent evt = null;
		// Walks from the last-added listener back to the first; the event is built once and not at
		// all when no listener is registered.
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			if (evt == null)
				evt = new ScrollEvent(this, 0, e.getValue());
			listenerList.get(i).scrollEvent(evt);
		}
	}

	@Override
	public Scrollbar getNativeComponent() {
		return this;
	}

	public int getExtent() {
		return getVisibleAmount();
	}

	public void init(VirtualTerminal terminal) {
		this.terminal = terminal;
		// Calls terminal.getDisplay(), so the terminal must already supply a display when init
		// runs.
		terminal.getDisplay().setScrollBar(this);
	}

	public Component getComponent() {
		return this;
	}
}
