/*
 * Serves browser terminals by keeping one terminal session per HTTP session under the WEB_SESSION
 * attribute. getWebSession creates, starts and stores a DefaultWebSession on first use and returns
 * the stored one after that. Each session's connect starts a URIConnector whose callback either
 * attaches the returned transport to the terminal or reports the failure and retries.
 * Disconnecting removes the attribute, and unbinding the attribute closes the session.
 */
import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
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

	
	class DefaultWebSession extends AbstractWebTerminalSession implements HttpSessionBindingListener {

		private HttpSession httpSession;
		private URIConnector connector;

		public DefaultWebSession(HttpSession httpSession) throws IOException, ProfileException, AuthenticationException {
			this.httpSession = httpSession;
		}

		@Override
		public void connect(final WebVirtualTerminal vt) {
			
			URIConnector.Callback callback = new URIConnector.Callback() {

				@Override
				public void connectionFailed(Throwable exception) {
					try {
						ConsoleReader reader = new ConsoleReader(vt.getEmulation());
						reader.printNewline();
						reader.printStringNewline("Failed to connect. " + exception.getMessage());
						// Blocks until the user presses RETURN, so a retry waits for the user.
						reader.readLine("Press RETURN to try again.");
						vt.getEmulation().clearScreen();
						// Retry the connection once the user has acknowledged the failure
						DefaultWebSession.this.connect(vt);
					}
					catch(IOException ioe) {
						// The callback method cannot declare IOException, so the error is rethrown
						// unchecked.
						throw new RuntimeException(ioe);
					}
				}

				@Override
				public void connect(TerminalProtocolTranport transport) throws IOException, AuthenticationException {
					vt.connect(transport);
				}
			};

			connector = new URIConnector(null, vt.getEmulation(), callback);
			connector.start();

		}
		
		@Override
		public void doDisconnected() {
			super.doDisconnected();
			// This lets the next request build a fresh session. The container also calls
			// valueUnbound, which closes this one.
			httpSession.removeAttribute(WEB_SESSION);
		}

		@Override
		public void valueBound(HttpSessionBindingEvent event) {
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			// The container calls this when the attribute is removed or the HTTP session ends, so
			// the terminal session closes with it.
			close();
		}
		
		
	}

	private static final long serialVersionUID = -9111445616275722631L;
	public static final String WEB_SESSION = "com.sshtools.terminal.web.WebSession";

	@Override
	protected void doInit() throws ServletException {
		// Web users may not start processes on the server, so no native scheme
		ExampleUtils.init(false);
	}

	@Override
	protected AbstractWebTerminalSession getWebSession(HttpServletRequest request) throws IOException, ProfileException, AuthenticationException {
		AbstractWebTerminalSession session = (AbstractWebTerminalSession) request.getSession().getAttribute(WEB_SESSION);
		if (session == null) {
			session = new DefaultWebSession(request.getSession());
			// The session is started before it is stored, so any request that finds it gets a
			// started session.
			session.start();
			request.getSession().setAttribute(WEB_SESSION, session);
		}
		return session;
	}

}
