package com.sshtools.terminal.websocket;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.web.WebVirtualTerminal;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket endpoint whose emulation runs on the server: the browser sends
 * its size (<code>S</code>columns<code>,</code>rows) and keys
 * (<code>K</code>modifiers<code>,</code>key name<code>,</code>characters, see
 * {@link WebVirtualTerminal#keyPressed(String, String, int)}), and is sent the
 * screen as HTML each time it changes. The first size message initialises and
 * opens the terminal.
 * <p>
 * A terminal may be shown by several connections in turn (e.g. when a page is
 * reloaded); its dimension changes always go to the endpoint that first had
 * it, which is the one that connected it.
 */
public abstract class AbstractAnnotatedServerSideTerminalEndpoint {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractAnnotatedServerSideTerminalEndpoint.class);
	private static final Map<WebVirtualTerminal, AbstractAnnotatedServerSideTerminalEndpoint> owners = new WeakHashMap<>();

	protected Terminal terminal;
	private WebVirtualTerminal webTerminal;
	private Session session;
	private Thread sender;

	@OnOpen
	public void onOpen(Session session) throws IOException, ProfileException, AuthenticationException {
		this.session = session;
		webTerminal = getWebTerminal(session);
		terminal = webTerminal.getEmulation();
		synchronized (owners) {
			owners.putIfAbsent(webTerminal, this);
		}
	}

	@OnMessage
	public void onMessage(String message) throws Exception {
		var args = message.substring(1).split(",", 3);
		if (message.startsWith("K")) {
			webTerminal.keyPressed(args[1], args[2], Integer.parseInt(args[0]));
		} else if (message.startsWith("S")) {
			var width = Integer.parseInt(args[0]);
			var height = Integer.parseInt(args[1]);
			var first = sender == null;
			if (first)
				onInitTerminal(width, height);
			terminal.setScreenSize(width, height, false);
			AbstractAnnotatedServerSideTerminalEndpoint owner;
			synchronized (owners) {
				owner = owners.get(webTerminal);
			}
			owner.changeTerminalDimensions(width, height);
			if (first) {
				onOpenTerminal();
				sender = new Thread(this::sendScreens, "WebTerminalScreen");
				sender.setDaemon(true);
				sender.start();
			}
		}
	}

	@OnClose
	public void onClose() {
		if (sender != null)
			sender.interrupt();
	}

	/**
	 * @return the size of the blocks to read, the largest binary message the
	 *         connection takes
	 */
	protected int getBufferSize() {
		return session.getMaxBinaryMessageBufferSize();
	}

	/**
	 * Get the terminal for a new connection.
	 *
	 * @param session WebSocket session
	 * @return terminal
	 * @throws IOException             on error
	 * @throws ProfileException        on error
	 * @throws AuthenticationException on error
	 */
	protected abstract WebVirtualTerminal getWebTerminal(Session session)
			throws IOException, ProfileException, AuthenticationException;

	/**
	 * The browser's terminal changed its size.
	 *
	 * @param width  columns
	 * @param height rows
	 * @throws IOException on error
	 */
	protected abstract void changeTerminalDimensions(int width, int height) throws IOException;

	/**
	 * The browser told the terminal's first size.
	 *
	 * @param width  columns
	 * @param height rows
	 * @throws IOException on error
	 */
	protected abstract void onInitTerminal(int width, int height) throws IOException;

	/**
	 * The terminal is initialised and its screen is about to be sent.
	 *
	 * @throws Exception on error
	 */
	protected abstract void onOpenTerminal() throws Exception;

	private void sendScreens() {
		long version = -1;
		try {
			while (session.isOpen()) {
				version = webTerminal.waitForChange(version, 20000);
				session.getBasicRemote().sendText(webTerminal.getScreen());
			}
		} catch (InterruptedException ie) {
		} catch (IOException | IllegalStateException e) {
			LOG.debug("Screen not sent.", e);
		}
	}
}
