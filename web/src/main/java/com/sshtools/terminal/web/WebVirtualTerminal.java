package com.sshtools.terminal.web;

import com.sshtools.terminal.emulation.Colors;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A terminal whose emulation runs on the server and whose screen is shown in a
 * browser as HTML. Each change of the screen gets a new version number, so a
 * page can wait for the next one.
 */
public class WebVirtualTerminal {

	private static final Logger LOG = LoggerFactory.getLogger(WebVirtualTerminal.class);
	/* Shared by all terminals, so a version never repeats when a page moves to a new terminal */
	private static final AtomicLong VERSIONS = new AtomicLong();

	@SuppressWarnings("rawtypes")
	private final TerminalEmulation emulation;
	private final List<Runnable> disconnectListeners = new CopyOnWriteArrayList<>();
	private volatile TerminalProtocolTranport transport;
	private IOStreamConnector rx;
	private IOStreamConnector tx;
	private long version = VERSIONS.incrementAndGet();

	@SuppressWarnings("rawtypes")
	public WebVirtualTerminal() {
		emulation = new TerminalEmulation("xterm");
		emulation.addTerminalBufferListener(new ViewportListener() {
			@Override
			public void characterBufferChanged(ViewportEvent event) {
				changed();
			}

			@Override
			public void colorsChanged(ViewportEvent event) {
				changed();
			}

			@Override
			public void windowBaseChanged(int windowBase, ViewportEvent event) {
				changed();
			}
		});
		emulation.addResizeListener((term, columns, rows, remote) -> {
			var t = transport;
			if (t != null)
				t.setScreenSize(columns, rows);
		});
	}

	@SuppressWarnings("rawtypes")
	public TerminalEmulation getEmulation() {
		return emulation;
	}

	/**
	 * Pump the transport's bytes to the emulation and the typed keys to the
	 * transport. When the transport's input ends, the terminal disconnects and the
	 * disconnect listeners are told.
	 *
	 * @param transport transport
	 */
	public synchronized void connect(TerminalProtocolTranport transport) {
		this.transport = transport;
		rx = new IOStreamConnector();
		rx.addListener(new IOStreamConnector.IOStreamConnectorListener() {
			@Override
			public void connectorClosed(IOStreamConnector connector) {
				disconnect();
				for (var l : disconnectListeners)
					l.run();
				changed();
			}

			@Override
			public void dataTransfered(byte[] data, int len) {
			}
		});
		rx.connect(transport.getInputStream(), emulation.getTerminalOutputStream());
		tx = new IOStreamConnector();
		tx.connect(emulation.getTerminalInputStream(), transport.getOutputStream());
	}

	/**
	 * Close the connectors and the transport, if connected.
	 */
	public synchronized void disconnect() {
		if (transport == null)
			return;
		rx.close();
		tx.close();
		try {
			transport.disconnect();
		} catch (IOException e) {
			LOG.warn("Failed to disconnect.", e);
		}
		transport = null;
	}

	public boolean isConnected() {
		return transport != null;
	}

	public void addDisconnectListener(Runnable listener) {
		disconnectListeners.add(listener);
	}

	/**
	 * A key typed in the browser.
	 *
	 * @param key       name of a {@link VDUKeyEvent}, or empty for typed characters
	 * @param chars     typed characters
	 * @param modifiers modifiers (shift 1, alt 2, ctrl 4, meta 32)
	 */
	public void keyPressed(String key, String chars, int modifiers) {
		emulation.keyPressed(new VDUInputEvent(key == null || key.isEmpty() ? null : VDUKeyEvent.valueOf(key),
				chars == null || chars.isEmpty() ? null : chars, modifiers), false);
	}

	/**
	 * Wait until the screen's version differs from the given one, or the timeout
	 * passes.
	 *
	 * @param version version the caller has
	 * @param timeout milliseconds
	 * @return current version
	 * @throws InterruptedException if interrupted
	 */
	public synchronized long waitForChange(long version, long timeout) throws InterruptedException {
		var until = System.currentTimeMillis() + timeout;
		while (this.version == version && System.currentTimeMillis() < until)
			wait(Math.max(1, until - System.currentTimeMillis()));
		return this.version;
	}

	/**
	 * @return the screen as HTML, one line of text per row
	 */
	public String getScreen() {
		var html = new StringBuilder();
		synchronized (emulation.getBufferLock()) {
			var view = emulation.viewportCopy();
			var page = view.getPage();
			Colors colors = view.getColors();
			for (var y = 0; y < view.getRows(); y++) {
				var line = page.data().get(y);
				var attrs = line.getAttributes();
				var fgs = line.getRGBForeground();
				var bgs = line.getRGBBackground();
				String style = null;
				for (var x = 0; x < Math.min(view.getColumns(), line.getLimit()); x++) {
					var cp = line.getCodepoint(x);
					if (cp == 0)
						continue;
					var attr = attrs.get(x);
					VDUColor fg = colors.decodeFG(attr, fgs.get(x));
					VDUColor bg = colors.decodeBG(attr, bgs.get(x));
					if (((attr & Colors.INVERT) != 0) != view.isSwapColors()) {
						var c = fg;
						fg = bg;
						bg = c;
					}
					if (x == page.cursorX() && y == page.cursorY() && view.isCursorOn()) {
						fg = colors.getCursorFG();
						bg = colors.getCursorBG();
					}
					var s = "color:" + fg.toCSSRGBA() + ";background:" + bg.toCSSRGBA()
							+ (colors.decodeBold(attr) ? ";font-weight:bold" : "")
							+ (colors.decodeItalic(attr) ? ";font-style:italic" : "")
							+ (colors.decodeUnderline(attr) ? ";text-decoration:underline" : "")
							+ (colors.decodeStrikethrough(attr) ? ";text-decoration:line-through" : "");
					if (!s.equals(style)) {
						html.append(style == null ? "" : "</span>").append("<span style=\"").append(s).append("\">");
						style = s;
					}
					html.append(cp == '<' ? "&lt;" : cp == '>' ? "&gt;" : cp == '&' ? "&amp;" : Character.toString(cp));
				}
				html.append(style == null ? "" : "</span>").append('\n');
			}
		}
		return html.toString();
	}

	private synchronized void changed() {
		version = VERSIONS.incrementAndGet();
		notifyAll();
	}
}
