import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.terminal.schemes.bsd.RCommandSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RExecSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RLoginSchemeHandler;
import com.sshtools.terminal.schemes.socket.SocketSchemeHandler;
import com.sshtools.terminal.schemes.telnet.TelnetSchemeHandler;
import com.sshtools.terminal.web.AbstractWebTerminalController;
import com.sshtools.terminal.web.AbstractWebTerminalSession;
import com.sshtools.terminal.web.WebVirtualTerminal;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class WebTerminalController extends AbstractWebTerminalController {

	private static final long serialVersionUID = -9111445616275722631L;

	public static final String WEB_SESSION = "com.sshtools.terminal.web.WebSession";

	@Override
	protected void doInit() throws ServletException {

		/*
		 * Register as many scheme handlers as you like to handle the URI
		 * schemes the remote connection embedded in the HTTP session may use
		 * (e.g. telnet)
		 */
		ConnectionManager.getInstance().registerSchemeHandler(
				new SocketSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new TelnetSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RLoginSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RExecSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RCommandSchemeHandler());
		/*
		 * No native scheme: web users may not start processes on the server
		 */
		

		/*
		 * Try using the Maverick SSH implementations first. If this fails
		 * then fall back to the SSHAPI based SshSchemeHandler
		 */
		try {
			Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.maverickssh.MaverickSshSchemeHandler");
			ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
			Class<?> msshpk = Class.forName("com.sshtools.terminal.schemes.maverickssh.MaverickSshPkSchemeHandler");
			ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) msshpk.newInstance());
			
		} catch (Throwable t) {
			log("Maverick not available, trying SSHAPI.");
			try {
				Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.ssh.SshSchemeHandler");
				ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
			} catch (Throwable t2) {
				log("Neither Maverick or SSHAPI found, no SSH support avaialable.");
			}
		}
		
		
	}

	@Override
	protected AbstractWebTerminalSession getWebSession(
			HttpServletRequest request) throws IOException, ProfileException,
			AuthenticationException {
		AbstractWebTerminalSession session = (AbstractWebTerminalSession) request
				.getSession().getAttribute(WEB_SESSION);
		if (session == null) {
			session = this.new DefaultWebSession(request.getSession());
			session.start();
			request.getSession().setAttribute(WEB_SESSION, session);
		}
		return session;
	}

	/*
	 * This is a simple implementation of a remote session that is stored on the
	 * applications HTTP session. Once the HTTP session times out, this
	 * (browser remote session) will time out as well.
	 */
	class DefaultWebSession extends AbstractWebTerminalSession implements
			HttpSessionBindingListener {
		private HttpSession httpSession;
		private URIConnector connector;

		public DefaultWebSession(HttpSession httpSession) throws IOException,
				ProfileException, AuthenticationException {
			this.httpSession = httpSession;
		}

		@Override
		public void connect(final WebVirtualTerminal virtualTerminal) {

			VTWindow window = new VTWindow() {
				@Override
				public void pack() {
					// Nothing to pack for a web terminal
				}
			};

			/*
			 * This is used to report if the connection fails so you can do
			 * something. In this example we clear the screen and start again
			 */
			URIConnector.Callback callback = new URIConnector.Callback() {
				@Override
				public void connectionFailed(Throwable exception) {
					virtualTerminal.getEmulation().writeString(
							"Failed to connect. " + exception.getMessage()
									+ "\r\n");
					virtualTerminal.getEmulation().writeString(
							"Press RETURN to try again.");
					virtualTerminal.getEmulation().readLine();
					virtualTerminal.getEmulation().clearScreen();
					connect(virtualTerminal);
				}
			};

			/*
			 * Initiate the connection. No arguments are passed, so the user
			 * will be asked for the URI to connect to
			 */
			this.connector = new URIConnector(null, virtualTerminal, window,
					callback);
			this.connector.start();
		}

		@Override
		public void doDisconnected() {
			super.doDisconnected();
			httpSession.removeAttribute(WEB_SESSION);
		}

		public void valueBound(HttpSessionBindingEvent event) {
		}

		public void valueUnbound(HttpSessionBindingEvent event) {
			close();
		}
	}
}
