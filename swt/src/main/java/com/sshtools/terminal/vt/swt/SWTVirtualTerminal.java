/*
 * Hosts one ANSI terminal session as a closable tab in an SWT virtual session manager, with a
 * vertical Slider next to the SWTTerminalPanel acting as the panel's scroll bar. On connect, three
 * stream pumps are wired up: one carries transport input into the emulation, one carries emulation
 * input out to the transport, and an optional one carries the error stream into the emulation.
 * Registered session listeners hear of connection, disconnection, title changes, resizes and each
 * block of data sent or received. When a receiving pump closes, the session ends through
 * disconnect.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.CursorStyle;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalEmulationListener;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.TerminalUtil;
import com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalListener;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.ui.swt.SWTVirtualSessionManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Text;

public class SWTVirtualTerminal implements VirtualTerminal, VDUScrollBar {

	static final int RING_COUNT = 4;

	private TerminalEmulation emulation;
	private SWTTerminalPanel display;
	private InputStream in;
	private InputStream ein;
	private OutputStream out;
	private IOStreamConnector tx;
	private IOStreamConnector rx;
	private IOStreamConnector ex;
	private SendIOStreamListener sendListener = new SendIOStreamListener();
	private ReceiveIOStreamListener receiveListener = new ReceiveIOStreamListener();
	/**
	 * Every fire method walks this Vector from the last index down, so the most recently added
	 * listener hears first, and a listener that removes itself during a callback does not cause
	 * another to be skipped.
	 */
	private Vector listenerList = new Vector();
	private ResourceProfile profile;
	private VirtualSessionManager vsManager;
	private TerminalProtocolTranport transport;
	private CTabItem item;
	private Slider scroller;
	/**
	 * ScrollListeners are told of each slider position change, and fireValueChange iterates over a
	 * copy of them.
	 */
	private List scrollListeners = new ArrayList();
	/**
	 * Set while code, not the user, moves the slider; the selection listener checks it, so a
	 * change made in code, which already fires its own event, is not reported twice.
	 */
	private boolean adjusting;
	private int readTimeout = -1;

	/**
	 * Get the read timeout for the session. See
	 * {@link #setReadTimeout(int)}.
	 * 
	 * @return timeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Set the read timeout used when receiving data from the transport. If -1,
	 * a default is chosen on connect: 0 for unbuffered transports, 10
	 * otherwise.
	 * 
	 * @param readTimeout
	 *            timeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * The emulation is built first because the panel is initialised from it. The tab holds a
	 * two-column grid: the terminal panel takes all spare space and the slider sits at the right
	 * edge. The tab is handed to the manager only after its control is set.
	 */
	public SWTVirtualTerminal(SWTVirtualSessionManager mgr) throws IOException {
		emulation = new TerminalEmulation("ansi");
		emulation.setAnswerBack("SWTTerm");
		emulation.addTerminalEmulationListener(new TerminalEmulationListener() {

			public void screenResize(int w, int h, boolean remote) {
				screenResized(w, h, remote);
			}

			public void windowTitleChanged(String newWindowTitle) {
				fireTitleChanged(newWindowTitle);
			}

		});
		emulation.setBufferSize(300);
		item = new CTabItem(mgr.getTabs(), SWT.CLOSE);
		item.setText("Terminal");

		Composite container = new Composite(mgr.getTabs(), SWT.NONE);

		GridLayout gridLayout = new GridLayout(2, false);
		container.setLayout(gridLayout);

		display = new SWTTerminalPanel(container);
		display.getControl().setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		scroller = new Slider(container, SWT.VERTICAL);
		scroller.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
		scroller.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reacts only to changes the user makes; changes made in code fire from setValue
				// or setScrollerValues.
				if (!adjusting) {
					fireValueChange();
				}
			}
		});

		display.init(emulation);
		display.setScrollBar(this);
		display.setCursorBlink(false);
		display.setCursorStyle(CursorStyle.BLOCK);
		display.setMouseWheelIncrement(1);
		display.setDefaultBackground(com.sshtools.terminal.emulation.VDUColor.BLACK);
		display.setDefaultForeground(com.sshtools.terminal.emulation.VDUColor.GREEN);
		display.setCursorColors(com.sshtools.terminal.emulation.VDUColor.BLACK, com.sshtools.terminal.emulation.VDUColor.YELLOW);
		display.setResizeStrategy(ResizeStrategy.FONT);
		
		item.setControl(container);
		mgr.addVirtualSession(this);
	}

	/**
	 * Standalone demo that opens a 300x300 shell holding a tab folder of eight plain text tabs and
	 * creates no terminal. The shared tab icon is a 16x16 blue image with a yellow 10x10 square
	 * inset by 3 pixels on each side.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Image image = new Image(display, 16, 16);
		GC gc = new GC(image);
		gc.setBackground(display.getSystemColor(SWT.COLOR_BLUE));
		gc.fillRectangle(0, 0, 16, 16);
		gc.setBackground(display.getSystemColor(SWT.COLOR_YELLOW));
		gc.fillRectangle(3, 3, 10, 10);
		gc.dispose();

		final Shell shell = new Shell(display);
		shell.setLayout(new GridLayout());

		final CTabFolder folder = new CTabFolder(shell, SWT.BORDER);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		folder.setSimple(false);
		folder.setUnselectedImageVisible(false);
		folder.setUnselectedCloseVisible(false);

		// fill the folder with some items:
		for (int i = 0; i < 8; i++) {
			CTabItem item = new CTabItem(folder, SWT.CLOSE);
			item.setText("Item " + i);
			item.setImage(image);
			Text text = new Text(folder, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
			text.setText("Text for item " + i + "\n\none, two, three\n\nabcdefghijklmnop");
			item.setControl(text);
		}

		// handle the minimize and maximize buttons:
		folder.setMinimizeVisible(true);
		folder.setMaximizeVisible(true);
		// Minimise and maximise only flip the folder's state and lay out the shell again; restore
		// also resets the layout data so the folder fills the shell.
		folder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			public void minimize(CTabFolderEvent event) {
				folder.setMinimized(true);
				shell.layout(true);
			}

			public void maximize(CTabFolderEvent event) {
				folder.setMaximized(true);
				folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				shell.layout(true);
			}

			public void restore(CTabFolderEvent event) {
				folder.setMinimized(false);
				folder.setMaximized(false);
				folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				shell.layout(true);
			}
		});

		shell.setSize(300, 300);
		shell.open();
		while(!shell.isDisposed()) {
			if(!display.readAndDispatch())
				display.sleep();
		}
		image.dispose();
		display.dispose();
	}

	public void init(VirtualSessionManager vsManager) {
		this.vsManager = vsManager;
	}

	/*
	 * (@inheritDoc)
	 */
	public com.sshtools.terminal.emulation.TerminalEmulation getEmulation() {
		return emulation;
	}

	/*
	 * (@inheritDoc)
	 */
	public VDUDisplay getDisplay() {
		return display;
	}


	/*
	 * (@inheritDoc)
	 */
	public void reset() {
		emulation.reset();
		display.redisplay();
	}

	/*
	 * (@inheritDoc)
	 */
	public void connect(ProfileTransport transport) {
		// Any other transport type is rejected before any state changes, since only
		// TerminalProtocolTranport supplies the streams used below.
		if (!(transport instanceof TerminalProtocolTranport))
			throw new IllegalArgumentException(
					getClass().getName()
							+ " only supports "
							+ com.sshtools.terminal.vt.TerminalProtocolTranport.class
									.getName()
							+ " to connect to a resource.");
		this.transport = (TerminalProtocolTranport) transport;
		reset();
		in = this.transport.getInputStream();
		out = this.transport.getOutputStream();
		// Receive pump: bytes read from the transport are written to the emulation's output
		// stream.
		rx = new IOStreamConnector();
		// A set timeout such as 25 is used as is; -1 gives 0 for an
		// UnbufferedTerminalProtocolTransport and 10 for any other transport.
		rx.setReadTimeout(readTimeout == -1 ? this.transport instanceof UnbufferedTerminalProtocolTransport ? 0 : 10 : readTimeout);
		rx.addListener(receiveListener);
		rx.connect(in, emulation.getTerminalOutputStream());
		// Send pump: whatever the emulation writes to its input stream goes out on the transport.
		tx = new IOStreamConnector();
		tx.addListener(sendListener);
		tx.connect(emulation.getTerminalInputStream(), out);
		// The error stream is optional. When present, it is buffered in 32768 bytes and written to
		// the emulation through an ERROR-marked TerminalOutputStream. It shares the receive
		// listener, so its end also ends the session.
		if (this.transport.getErrorInputStream() != null) {
			ein = new BufferedInputStream(this.transport
					.getErrorInputStream(), 32768);
			ex = new IOStreamConnector();
			ex.addListener(receiveListener);
			ex.connect(ein, new TerminalOutputStream(emulation, TerminalOutputStream.ERROR));
		}
		// Listeners hear of the connection before the new title, which by then reflects the
		// connected state.
		fireConnected();
		fireTitleChanged(getSessionTitle());
	}

	public ProfileTransport getTransport() {
		return transport;
	}

	/*
	 * (@inheritDoc)
	 */
	public void disconnect(boolean doDisconnect, Throwable cause) {
		// When doDisconnect is false or there is no transport, nothing is closed, but the session
		// is still marked disconnected and listeners are told. Otherwise the pumps are closed
		// before the transport itself.
		if (doDisconnect && transport != null) {
			if (tx != null) {
				tx.close();
				tx.removeListener(sendListener);
			}
			if (rx != null) {
				rx.close();
				rx.removeListener(receiveListener);
			}
			if (ex != null) {
				ex.close();
				ex.removeListener(receiveListener);
			}
			// A failure while closing the transport is printed and not rethrown, so listeners are
			// still notified.
			try {
				if (transport != null)
					transport.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Cleared before notifying, so isConnected and getSessionTitle already report the
		// disconnected state.
		transport = null;
		fireDisconnected(cause);
		fireTitleChanged(getSessionTitle());
	}

	/*
	 * (@inheritDoc)
	 */
	public void addVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.addElement(listener);
	}

	/*
	 * (@inheritDoc)
	 */
	public void removeVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.removeElement(listener);
	}

	/**
	 * Repaints first, then notifies only listeners that are VirtualTerminalListener instances;
	 * plain session listeners are not told of resizes.
	 */
	public void screenResized(int w, int h, boolean remote) {
		if (display != null)
			display.redisplay();
		int s = listenerList.size();
		for (int i = s - 1; i >= 0; i--) {
			VirtualSessionListener l = (VirtualSessionListener) listenerList
					.elementAt(i);
			if (l instanceof VirtualTerminalListener) {
				VirtualTerminalListener vl = (VirtualTerminalListener) l;
				vl.screenResized(this, w, h, remote);
			}
		}
	}

	/*
	 * (@inheritDoc)
	 */
	public String getSessionTitle() {
		// Title precedence: a title set by the emulation wins. Otherwise a connected session shows
		// the profile name, or "<Unamed>" when there is no profile or name, and a disconnected one
		// shows "Disconnected".
		return emulation.getWindowTitle() == null
				? (isConnected() ? (profile != null && profile.getName() != null ? profile
						.getName() : "<Unamed>")
						: "Disconnected") : emulation.getWindowTitle();
	}

	/*
	 * (@inheritDoc)
	 */
	public boolean isConnected() {
		// Needs both a transport and that transport reporting itself connected, so this is false
		// once disconnect clears the field.
		if (getTransport() != null && getTransport().isConnected())
			return true;
		return false;
	}

	/*
	 * (@inheritDoc)
	 */
	public void setProfile(ResourceProfile profile) {
		// Refreshes the title because a connected session without an emulation title is named
		// after the profile.
		this.profile = profile;
		display.redisplay();
		fireTitleChanged(getSessionTitle());
	}

	/*
	 * (@inheritDoc)
	 */
	public ResourceProfile getProfile() {
		return profile;
	}

	private void fireTitleChanged(String newTitle) {
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			((VirtualSessionListener) listenerList.elementAt(i)).titleChanged(
					this, newTitle);
		}
	}

	private void fireConnected() {
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			((VirtualSessionListener) listenerList.elementAt(i)).connected(this);
		}
	}

	private void fireDisconnected(Throwable cause) {
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			((VirtualSessionListener) listenerList.elementAt(i))
					.disconnected(this, cause);
		}
	}

	/**
	 * Reports each block the send pump writes to the transport as dataSent; closing this pump
	 * needs no action.
	 */
	class SendIOStreamListener implements
			IOStreamConnector.IOStreamConnectorListener {

		/*
		 * (@inheritDoc)
		 */
		public void connectorClosed(IOStreamConnector connector) {
		}

		/*
		 * (@inheritDoc)
		 */
		public void dataTransfered(byte[] data, int len) {
			int s = listenerList.size();
			for (int i = s - 1; i >= 0; i--) {
				((VirtualSessionListener) listenerList.elementAt(i))
						.dataSent(SWTVirtualTerminal.this, data, len);
			}
		}

	}

	/**
	 * Shared by the receive and error pumps: each block read is reported as dataReceived, and the
	 * end of either pump disconnects the session.
	 */
	class ReceiveIOStreamListener implements
			IOStreamConnector.IOStreamConnectorListener {
		/*
		 * (@inheritDoc)
		 */
		public void connectorClosed(IOStreamConnector connector) {
			// The session ends with no cause, as if the remote side finished normally. When the
			// output and error streams both end, only the first to get here disconnects.
			synchronized (SWTVirtualTerminal.this) {
				if (transport != null)
					disconnect(true, null);
			}
		}

		/*
		 * (@inheritDoc)
		 */
		public void dataTransfered(byte[] data, int len) {
			int s = listenerList.size();
			for (int i = s - 1; i >= 0; i--) {
				((VirtualSessionListener) listenerList.elementAt(i))
						.dataReceived(SWTVirtualTerminal.this, data, len);
			}

		}
	}

	public VirtualSessionManager getVirtualSessionManager() {
		return vsManager;
	}

	public void setVirtualSessionProperties(ResourceProfile profile) {
		TerminalUtil.setVirtualTerminalProperties(profile, this);
	}

	public void addScrollListener(ScrollListener listener) {
		scrollListeners.add(listener);
	}

	/**
	 * These methods map VDUScrollBar onto the Slider: the extent is the thumb size and the unit
	 * increment is the slider increment.
	 */
	public int getMaximum() {
		return scroller.getMaximum();
	}

	public int getUnitIncrement() {
		return scroller.getIncrement();
	}

	public int getValue() {
		return scroller.getSelection();
	}

	public void removeScrollListener(ScrollListener listener) {
		scrollListeners.remove(listener);
	}

	public void setValue(final int value) {
		// Does nothing when the slider is already at value. Otherwise it moves the slider and
		// fires exactly one scroll event, with adjusting set so the selection listener adds none.
		if (scroller.getSelection() != value) {
			adjusting = true;
			try {
				scroller.setSelection(value);
				fireValueChange();
			} finally {
				adjusting = false;
			}
		}
	}

	public void setValues(final int value, final int extent, final int min, final int max) {
		try {
			// Slider calls must run on its display thread. From any other thread, syncExec waits
			// until the values are applied, so callers see them on return.
			if (Thread.currentThread().equals(scroller.getDisplay().getThread())) {
				setScrollerValues(value, min, max, extent);
			} else {
				scroller.getDisplay().syncExec(new Runnable() {
					public void run() {
						setScrollerValues(value, min, max, extent);
					}
				});
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void setScrollerValues(final int value, final int min,
			final int max, int extent) {
		adjusting = true;
		// The selection is set after the range and thumb because SWT fits it into the current
		// range; with min 0, max 400 and thumb 24, a value of 500 becomes 376.
		try {
			scroller.setMinimum(min);
			scroller.setThumb(extent);
			scroller.setMaximum(max);
			scroller.setSelection(value);
			fireValueChange();
		} finally {
			adjusting = false;
		}
	}

	private void fireValueChange() {
		// Dispatch runs over a copy, so a listener may add or remove scroll listeners during the
		// event; each event carries the slider's current selection.
		for (Iterator i = new ArrayList(scrollListeners).iterator(); i.hasNext();) {
			((ScrollListener) i.next()).scrollEvent(new ScrollEvent(this,
					0, scroller.getSelection()));
		}
	}

	public int getExtent() {
		return scroller.getThumb();
	}

	public Slider getNativeComponent() {
		return scroller;
	}

}
