/*
 * Makes a vertical JScrollBar that turns its adjustment events into ScrollEvents for registered
 * scroll listeners. It also hooks itself into a terminal when init runs. The display learns of the
 * bar through init. After that, each change of the bar's value goes to the listeners as a
 * ScrollEvent carrying that value.
 */
package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminalComponent;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JScrollBar;

/**
 * A vertical Swing scroll bar for a terminal display; its adjustments reach the scroll listeners
 * (the display) as {@link ScrollEvent}s carrying the new value, the top visible line.
 */
public class SwingScrollBar extends JScrollBar implements VDUScrollBar<JScrollBar>, CommonAWTVirtualTerminalComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy-on-write list, so each add or remove copies the array and does not disturb the list
	 * while events are being delivered.
	 */
	private List<ScrollListener> listenerList = new CopyOnWriteArrayList<>();

	public SwingScrollBar() {
		super(JScrollBar.VERTICAL);
		// Every change of value fires an event, whether it comes from the user or from setValue on
		// the model.
		addAdjustmentListener(e -> {
			ScrollEvent evt = new ScrollEvent(this, 0, e.getValue());
			// Listeners are called newest first, the reverse of the order in which they were
			// added.
			for (int i = listenerList.size() - 1; i >= 0; i--)
				listenerList.get(i).scrollEvent(evt);
		});
	}

	@Override
	public void addScrollListener(ScrollListener listener) {
		listenerList.add(listener);
	}

	@Override
	public void removeScrollListener(ScrollListener listener) {
		listenerList.remove(listener);
	}

	@Override
	public JScrollBar getNativeComponent() {
		return this;
	}

	@Override
	public int getExtent() {
		return getVisibleAmount();
	}

	@Override
	public void init(VirtualTerminal terminal) {
		// The terminal's display must already exist. It receives this bar as its scroll bar.
		terminal.getDisplay().setScrollBar(this);
	}

	@Override
	public Component getComponent() {
		return this;
	}
}
