/*
 * A JavaFX BorderPane that hosts a terminal emulation, its display panel and a vertical scroll
 * bar, and pumps bytes between a transport and the emulation. When connect is called it starts
 * IOStreamConnector pumps: transport input into the emulation, emulation input out to the
 * transport, and, if the transport has one, an error stream fed to the emulation as ERROR output.
 * Byte traffic, connection changes, title changes and resizes go to the registered session
 * listeners, last-added first. The scroll bar also serves as the display's VDUScrollBar, and an
 * adjusting flag keeps programmatic moves apart from user drags. Closing a receiving connector
 * tears the session down through disconnect.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.IOStreamConnector;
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
import com.sshtools.virtualsession.AbstractVirtualSessionManager;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollBar;
import javafx.scene.layout.BorderPane;

/**
 * This is an implementation of a {@link VirtualTerminal} using JavaFX
 * components as the display for the emulator console.
 *
 * <h1>Using This Component</h1>
 * This component is a {@link BorderPane}, so it may be included directly into
 * a JavaFX component hierarchy. For instance, to embed the terminal display
 * into another pane simply do {@code myPane.getChildren().add(vterm)} to get
 * it into your layout.
 */
public class JavaFXVirtualTerminal extends BorderPane implements VirtualTerminal, VDUScrollBar<ScrollBar> {

	// Protocol related members
	private TerminalEmulation emulation;
	private JavaFXTerminalPanel display;
	private InputStream in;
	private InputStream ein;
	private OutputStream out;
	private IOStreamConnector tx;
	private IOStreamConnector rx;
	private IOStreamConnector ex;
	/**
	 * The single receive listener is attached to both the rx and ex connectors, so closing either
	 * of them disconnects the whole session.
	 */
	private SendIOStreamListener sendListener = new SendIOStreamListener();
	private ReceiveIOStreamListener receiveListener = new ReceiveIOStreamListener();
	private java.util.List<VirtualSessionListener> listenerList = new ArrayList<VirtualSessionListener>();
	private ResourceProfile profile;
	private VirtualSessionManager vsManager;
	private TerminalProtocolTranport transport;

	// Scroll bar members
	private ScrollBar scroller;
	private java.util.List<ScrollListener> scrollListeners = new ArrayList<>();
	/**
	 * Set while setValue or setValues move the scroll bar, so the value listener stays quiet and
	 * those methods fire exactly one event themselves.
	 */
	private boolean adjusting;
	/**
	 * -1 means connect picks the timeout from the transport type.
	 */
	private int readTimeout = -1;

	/**
	 * Constructor
	 */
	public JavaFXVirtualTerminal() {
		// A null manager means the terminal registers with no session manager.
		this(null);
	}

	/**
	 * Constructor
	 * 
	 * @param mgr   manager
	 */
	public JavaFXVirtualTerminal(AbstractVirtualSessionManager mgr) {
		/* Emulation */
		emulation = new TerminalEmulation("ansi");
		emulation.setAnswerBack("JavaFXTerm");
		emulation.addTerminalEmulationListener(new TerminalEmulationListener() {

			public void screenResize(int w, int h, boolean remote) {
				JavaFXVirtualTerminal.this.screenResized(w, h, remote);
			}

			public void windowTitleChanged(String newWindowTitle) {
				JavaFXVirtualTerminal.this.fireTitleChanged(newWindowTitle);
			}
		});
		emulation.setBufferSize(300);

		/* Display */
		display = new JavaFXTerminalPanel.Builder().withBuffer(emulation).build();
		scroller = new ScrollBar();
		scroller.orientationProperty().set(Orientation.VERTICAL);
		scroller.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Only user-driven changes reach here with adjusting false; programmatic changes
				// have already fired their own event.
				if (!adjusting)
					fireValueChange();
			}
		});

		setRight(scroller);
		// The display drives scrolling through this object's VDUScrollBar methods, and it may call
		// them off the FX thread (see setValues).
		display.setScrollBar(this);

		/* Manager */
		if (mgr != null)
			mgr.addVirtualSession(this);

		/* View */
		setCenter(display.getControl());

		setPrefSize(640, 480);

	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void init(VirtualSessionManager vsManager) {
		this.vsManager = vsManager;
	}

	public TerminalEmulation getEmulation() {
		return emulation;
	}

	public VDUDisplay getDisplay() {
		return display;
	}

	public void reset() {
		emulation.reset();
		display.redisplay();
	}

	public void connect(ProfileTransport transport) {
		if (!(transport instanceof TerminalProtocolTranport)) {
			throw new IllegalArgumentException(getClass().getName() + " only supports "
					+ TerminalProtocolTranport.class.getName() + " to connect to a resource.");
		}
		this.transport = (TerminalProtocolTranport) transport;
		// Resets the emulation and redraws before the new streams are attached, so the previous
		// session's screen is not mixed with new data.
		reset();
		in = this.transport.getInputStream();
		out = this.transport.getOutputStream();

		/* Start reading and writing data */
		rx = new IOStreamConnector();
		// With the default -1, an UnbufferedTerminalProtocolTransport gets 0 and any other
		// transport gets 10; an explicit value such as 500 is passed through unchanged.
		rx.setReadTimeout(readTimeout == -1 ? (this.transport instanceof UnbufferedTerminalProtocolTransport ? 0 : 10)
				: readTimeout);
		rx.addListener(receiveListener);
		rx.connect(in, emulation.getTerminalOutputStream());

		tx = new IOStreamConnector();
		tx.addListener(sendListener);
		tx.connect(emulation.getTerminalInputStream(), out);

		if (this.transport.getErrorInputStream() != null) {
			// Error output is buffered in 32768 bytes and written through an ERROR-mode
			// TerminalOutputStream; its traffic is reported to listeners as received data.
			ein = new BufferedInputStream(this.transport.getErrorInputStream(), 32768);
			ex = new IOStreamConnector();
			ex.addListener(receiveListener);
			ex.connect(ein, new TerminalOutputStream(emulation, TerminalOutputStream.ERROR));
		}

		// Fired only after every connector is running; the title is computed now that transport is
		// set, so it can show the profile name instead of "Disconnected".
		fireConnected();
		fireTitleChanged(getSessionTitle());
	}

	public ProfileTransport getTransport() {
		return transport;
	}

	/**
	 * With doDisconnect false, the connectors and transport are left alone, but transport is still
	 * cleared and disconnected and title events still fire.
	 */
	public void disconnect(boolean doDisconnect, Throwable cause) {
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
			try {
				if (transport != null)
					transport.disconnect();
			} catch (IOException e) {
				// A failure to close the transport is only printed, so listeners are still told
				// about the disconnect.
				e.printStackTrace();
			}
		}

		// Clearing transport makes isConnected false, so the title falls back to "Disconnected"
		// unless the emulation has a window title.
		transport = null;
		fireDisconnected(cause);
		fireTitleChanged(getSessionTitle());
	}

	public void addVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.add(listener);
	}

	public void removeVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.remove(listener);
	}

	public void screenResized(int w, int h, boolean remote) {
		if (display != null) {
			display.redisplay();
		}

		int s = listenerList.size();
		for (int i = s - 1; i >= 0; i--) {
			VirtualSessionListener l = listenerList.get(i);
			// Only listeners that are VirtualTerminalListener receive resize notices; plain
			// session listeners are skipped.
			if (l instanceof VirtualTerminalListener) {
				((VirtualTerminalListener) l).screenResized(this, w, h, remote);
			}
		}
	}

	public String getSessionTitle() {
		// A window title set by the emulation always wins; otherwise, when connected, a profile
		// with a null name or no profile yields "<Unamed>", and when disconnected the title is
		// "Disconnected".
		return emulation.getWindowTitle() == null ? (isConnected()
				? (profile != null && profile.getName() != null ? profile.getName() : "<Unamed>")
				: "Disconnected") : emulation.getWindowTitle();
	}

	public boolean isConnected() {
		return getTransport() != null && getTransport().isConnected();
	}

	public void setProfile(ResourceProfile profile) {
		this.profile = profile;
		display.redisplay();
		fireTitleChanged(getSessionTitle());
	}

	public ResourceProfile getProfile() {
		return profile;
	}

	public VirtualSessionManager getVirtualSessionManager() {
		return vsManager;
	}

	public void setVirtualSessionProperties(ResourceProfile profile) {
		TerminalUtil.setVirtualTerminalProperties(profile, this);
	}

	@Override
	public ScrollBar getNativeComponent() {
		return scroller;
	}

	@Override
	public void addScrollListener(ScrollListener listener) {
		scrollListeners.add(listener);

	}

	@Override
	public int getMaximum() {
		return scroller.maxProperty().intValue();
	}

	@Override
	public int getUnitIncrement() {
		return scroller.unitIncrementProperty().intValue();
	}

	@Override
	public int getValue() {
		return scroller.valueProperty().intValue();
	}

	public void removeScrollListener(ScrollListener listener) {
		scrollListeners.remove(listener);
	}

	@Override
	public void setValue(int value) {
		// Setting the current value again does nothing and fires no event.
		if (scroller.valueProperty().intValue() != value) {
			adjusting = true;
			try {
				scroller.valueProperty().set(value);
				fireValueChange();
			} finally {
				adjusting = false;
			}
		}
	}

	@Override
	public void setValues(int value, int extent, int min, int max) {
		if (!Platform.isFxApplicationThread()) {
			// Off the FX thread the same call is queued for the JavaFX thread and this call
			// returns immediately.
			JavaFXThread.get().queue(() -> setValues(value, extent, min, max));
		} else {
			try {
				adjusting = true;
				try {
					scroller.minProperty().set(min);
					scroller.visibleAmountProperty().set(extent);
					// A JavaFX ScrollBar max is the highest value, not the content end, so the
					// extent is removed: min 0, extent 24, max 324 gives a value range of 0 to
					// 300.
					scroller.maxProperty().set(max - extent);
					scroller.valueProperty().set(value);
					fireValueChange();
				} finally {
					adjusting = false;
				}
			} catch (Throwable w) {
				// Any failure is printed, and the inner finally has already cleared adjusting, so
				// later user drags still fire events.
				w.printStackTrace();
			}
		}
	}

	public int getExtent() {
		return scroller.visibleAmountProperty().intValue();
	}

	private void fireValueChange() {
		int s = scrollListeners.size();
		// Each event carries 0 and the scroll bar's current value as an integer, and is delivered
		// to the last-added listener first.
		for (int i = s - 1; i >= 0; i--)
			scrollListeners.get(i)
					.scrollEvent(new ScrollEvent(this, 0, scroller.valueProperty().intValue()));
	}

	private void fireTitleChanged(String newTitle) {
		for (int i = listenerList.size() - 1; i >= 0; i--)
			listenerList.get(i).titleChanged(JavaFXVirtualTerminal.this, newTitle);
	}

	private void fireConnected() {
		for (int i = listenerList.size() - 1; i >= 0; i--)
			listenerList.get(i).connected(JavaFXVirtualTerminal.this);
	}

	private void fireDisconnected(Throwable cause) {
		for (int i = listenerList.size() - 1; i >= 0; i--)
			listenerList.get(i).disconnected(JavaFXVirtualTerminal.this, cause);
	}

	class SendIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

		SendIOStreamListener() {
		}

		/**
		 * Closing the sending connector does not end the session; only the receiving side triggers
		 * disconnect.
		 */
		public void connectorClosed(IOStreamConnector connector) {
		}

		/**
		 * Each chunk pumped from the emulation to the transport is reported as dataSent with its
		 * length.
		 */
		public void dataTransfered(byte[] data, int len) {
			int s = listenerList.size();
			for (int i = s - 1; i >= 0; i--)
				listenerList.get(i).dataSent(JavaFXVirtualTerminal.this, data, len);
		}
	}

	class ReceiveIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

		ReceiveIOStreamListener() {
		}

		public void connectorClosed(IOStreamConnector connector) {
			// Called for rx or ex closing, with a null cause, so listeners see a disconnect
			// without an error.
			disconnect(true, null);
		}

		public void dataTransfered(byte[] data, int len) {
			// Each chunk read from the transport or its error stream is reported as dataReceived,
			// last-added listener first.
			int s = listenerList.size();
			for (int i = s - 1; i >= 0; i--)
				listenerList.get(i).dataReceived(JavaFXVirtualTerminal.this, data, len);
		}
	}

}
