/*
 * Builds a Swing terminal session and joins it to a transport. The constructor creates an ANSI
 * emulation and its display, nests RING_COUNT BorderLayout panels so that side components can
 * surround the display, and prepares listeners that pass stream traffic on to session listeners.
 * init puts the display in the innermost ring, so until it is called the rings hold no display.
 * connect links the transport's streams to the emulation through IOStreamConnectors. disconnect
 * closes them and clears the transport. Events reach the registered VirtualSessionListeners
 * through fire, newest listener first.
 */
package com.sshtools.terminal.vt.swing;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalEmulationListener;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.TerminalUtil;
import com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport;
import com.sshtools.terminal.vt.VirtualTerminalComponent;
import com.sshtools.terminal.vt.VirtualTerminalListener;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminal;
import com.sshtools.terminal.vt.commonawt.CommonAWTVirtualTerminalComponent;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * A Swing panel that nests the terminal display inside {@link #RING_COUNT} BorderLayout rings
 * (for scroll bars and the like) and connects a transport's streams to the emulation. The Swing
 * counterpart of the AWT session.
 */
public class SwingVirtualTerminal extends JPanel implements CommonAWTVirtualTerminal {

	private static final long serialVersionUID = 1L;

	/**
	 * Valid ring indexes for addVirtualTerminalComponent are 0 to RING_COUNT - 1.
	 */
	static final int RING_COUNT = 4;

	/**
	 * Holds the outer panel of each ring, filled by the constructor loop: index 0 is this panel
	 * itself, and index n is the panel in the CENTER of ring n - 1.
	 */
	private List<JPanel> rings = new ArrayList<>();
	private List<VirtualSessionListener> listenerList = new CopyOnWriteArrayList<>();
	private TerminalEmulation emulation;
	private SwingTerminalPanel display;
	private JPanel mainPanel;
	/**
	 * tx carries emulation input to the transport, rx carries transport output to the emulation,
	 * and ex carries the transport's error stream; ex is created only when the transport has one.
	 */
	private IOStreamConnector tx, rx, ex;
	private IOStreamConnector.IOStreamConnectorListener sendListener, receiveListener;
	private ResourceProfile profile;
	private VirtualSessionManager vsManager;
	private TerminalProtocolTranport transport;
	/**
	 * -1 lets connect choose the timeout from the transport type: 0 for an
	 * UnbufferedTerminalProtocolTransport, 10 for any other.
	 */
	private int readTimeout = -1;

	public SwingVirtualTerminal() throws IOException {
		super(new BorderLayout());
		emulation = new TerminalEmulation("ansi");
		emulation.addTerminalEmulationListener(new TerminalEmulationListener() {
			public void screenResize(int w, int h, boolean remote) {
				// Emulation resizes go through screenResized, so the display is redrawn before
				// listeners hear of the new size.
				screenResized(w, h, remote);
			}

			public void windowTitleChanged(String newWindowTitle) {
				fire(l -> l.titleChanged(SwingVirtualTerminal.this, newWindowTitle));
			}
		});
		display = new SwingTerminalPanel();
		display.init(emulation);
		display.setResizeStrategy(ResizeStrategy.FONT);

		/* Ring 0 is this panel, and each ring's CENTER holds the next; the innermost holds the display */
		mainPanel = this;
		// Trace with RING_COUNT 4: i=0 records this panel and puts P1 in its CENTER, i=1 records
		// P1 and adds P2, and so on until i=3 records P3 and adds P4. mainPanel ends as P4, the
		// innermost panel, which init fills with the display.
		for (int i = 0; i < RING_COUNT; i++) {
			rings.add(mainPanel);
			JPanel p = new JPanel(new BorderLayout());
			mainPanel.add(p, BorderLayout.CENTER);
			mainPanel = p;
		}
		sendListener = new IOStreamConnector.IOStreamConnectorListener() {
			public void connectorClosed(IOStreamConnector connector) {
			}

			public void dataTransfered(byte[] data, int len) {
				fire(l -> l.dataSent(SwingVirtualTerminal.this, data, len));
			}
		};
		receiveListener = new IOStreamConnector.IOStreamConnectorListener() {
			public void connectorClosed(IOStreamConnector connector) {
				// The remote end closing the receive stream tears down the whole session.
				disconnect(true, null);
			}

			public void dataTransfered(byte[] data, int len) {
				fire(l -> l.dataReceived(SwingVirtualTerminal.this, data, len));
			}
		};
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	@Override
	public void init(VirtualSessionManager virtualSessionManager) {
		vsManager = virtualSessionManager;
		// The display goes into the innermost panel that the constructor loop left in mainPanel.
		mainPanel.add(display, BorderLayout.CENTER);
	}

	/**
	 * Add a component at an edge (NORTH, SOUTH, EAST or WEST) of one of the rings around the
	 * display. It must also be a {@link CommonAWTVirtualTerminalComponent}.
	 */
	public void addVirtualTerminalComponent(VirtualTerminalComponent component, String position, int ring) {
		// Ring 0 is the outermost panel and RING_COUNT - 1 the one next to the display, so a
		// higher ring places the component closer to the display.
		if (ring < 0 || ring >= RING_COUNT)
			throw new IllegalArgumentException("Invalid ring. 0<" + RING_COUNT);
		if (!(BorderLayout.NORTH.equals(position) || BorderLayout.SOUTH.equals(position)
				|| BorderLayout.WEST.equals(position) || BorderLayout.EAST.equals(position)))
			throw new IllegalArgumentException("Invalid position.");
		// The cast fails for components that are not CommonAWTVirtualTerminalComponents. A
		// component whose getComponent returns null takes no layout slot but is still initialised.
		Component c = ((CommonAWTVirtualTerminalComponent) component).getComponent();
		if (c != null)
			rings.get(ring).add(c, position);
		component.init(this);
	}

	@Override
	public TerminalEmulation getEmulation() {
		return emulation;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public VDUDisplay getDisplay() {
		return display;
	}

	@Override
	public void reset() {
		emulation.reset();
		display.redisplay();
	}

	@Override
	public void connect(@SuppressWarnings("rawtypes") ProfileTransport transport) {
		if (!(transport instanceof TerminalProtocolTranport))
			throw new IllegalArgumentException(getClass().getName() + " only supports "
					+ TerminalProtocolTranport.class.getName() + " to connect to a resource.");
		this.transport = (TerminalProtocolTranport) transport;
		// The emulation is reset and redisplayed before any connector starts feeding it data from
		// the new transport.
		reset();

		/* Transport input goes to the terminal, terminal input goes to the transport */
		rx = new IOStreamConnector();
		rx.addListener(receiveListener);
		// An explicit timeout wins; for example, readTimeout 50 gives 50 whatever the transport,
		// while -1 gives 0 or 10 by transport type.
		rx.setReadTimeout(readTimeout == -1 ? (transport instanceof UnbufferedTerminalProtocolTransport ? 0 : 10)
				: readTimeout);
		rx.connect(this.transport.getInputStream(), emulation.getTerminalOutputStream());
		tx = new IOStreamConnector();
		tx.addListener(sendListener);
		tx.connect(emulation.getTerminalInputStream(), this.transport.getOutputStream());
		if (this.transport.getErrorInputStream() != null) {
			ex = new IOStreamConnector();
			// The error connector shares receiveListener, so its bytes are reported as received
			// data and its closing also disconnects the session.
			ex.addListener(receiveListener);
			ex.connect(new BufferedInputStream(this.transport.getErrorInputStream(), 32768),
					new TerminalOutputStream(emulation, TerminalOutputStream.ERROR));
		}
		fire(l -> l.connected(this));
		// The title is read only after the connectors are in place, and it reads "Disconnected" if
		// the transport does not report itself connected.
		String title = getSessionTitle();
		fire(l -> l.titleChanged(this, title));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ProfileTransport getTransport() {
		return transport;
	}

	@Override
	public void disconnect(boolean doDisconnect, Throwable exception) {
		if (doDisconnect && transport != null) {
			// Each connector gets back the listener it was given in connect: sendListener for tx
			// and receiveListener for rx and ex.
			for (IOStreamConnector c : new IOStreamConnector[] { tx, rx, ex }) {
				if (c != null) {
					c.close();
					c.removeListener(c == tx ? sendListener : receiveListener);
				}
			}
			try {
				transport.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The transport is cleared even when doDisconnect is false, so isConnected turns false and
		// the title below becomes "Disconnected".
		transport = null;
		fire(l -> l.disconnected(this, exception));
		String title = getSessionTitle();
		fire(l -> l.titleChanged(this, title));
	}

	@Override
	public void addVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.add(listener);
	}

	@Override
	public void removeVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Only listeners that are VirtualTerminalListeners receive resize events.
	 */
	public void screenResized(int w, int h, boolean remote) {
		if (display != null)
			display.redisplay();
		fire(l -> {
			if (l instanceof VirtualTerminalListener)
				((VirtualTerminalListener) l).screenResized(this, w, h, remote);
		});
	}

	@Override
	public String getSessionTitle() {
		// A connected session with no profile, or a profile without a name, shows "<Unamed>"; a
		// session without a connected transport shows "Disconnected".
		return isConnected() ? (profile != null && profile.getName() != null ? profile.getName() : "<Unamed>")
				: "Disconnected";
	}

	@Override
	public boolean isConnected() {
		return transport != null && transport.isConnected();
	}

	@Override
	public void setProfile(ResourceProfile profile) {
		this.profile = profile;
		display.redisplay();
		String title = getSessionTitle();
		fire(l -> l.titleChanged(this, title));
	}

	@Override
	public ResourceProfile getProfile() {
		return profile;
	}

	@Override
	public VirtualSessionManager getVirtualSessionManager() {
		return vsManager;
	}

	@Override
	public void setVirtualSessionProperties(ResourceProfile profile) {
		TerminalUtil.setVirtualTerminalProperties(profile, this);
	}

	/* Newest listener first */
	private void fire(Consumer<VirtualSessionListener> event) {
		// The loop runs by index from the last element, so the listener added most recently hears
		// each event first.
		for (int i = listenerList.size() - 1; i >= 0; i--)
			event.accept(listenerList.get(i));
	}
}
