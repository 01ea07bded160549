import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.web.WebVirtualTerminal;
import com.sshtools.terminal.websocket.AbstractAnnotatedServerSideTerminalEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/terminal/server-emulation")
public class ServerSideWebSocketEndpoint extends AbstractAnnotatedServerSideTerminalEndpoint {

	final static Logger LOG = Logger.getAnonymousLogger();
	
	// For each users browser, keep a map of terminal sessions, which are keyed by their ID. The user
	// can have multiple connections from the same browser and the HTML page can decide which connection
	// should be reused and which a new one opened.
	private static Map<String, Map<String, WebVirtualTerminal>> terminals = Collections.synchronizedMap(new HashMap<>());

	private TerminalProtocolTranport transport;
	
	@Override
	protected void changeTerminalDimensions(int width, int height) throws IOException {
		if(transport != null)
			transport.setScreenSize(width, height);
	}
	
	protected void connect(final TerminalProtocolTranport transport) {

		this.transport = transport;
		
		// Pipe the keys typed in the terminal window to the remote
		final IOStreamConnector tx = new IOStreamConnector();
		tx.connect(terminal.getTerminalInputStream(), transport.getOutputStream());

		// Pipe data coming in from the remote to the terminal window
		new Thread("TransportOut" + transport.hashCode()) {
			{
				setDaemon(true);
				buf = new byte[getBufferSize()];
			}
			byte[] buf;

            @Override
			public void run() {
                try {
                    InputStream in = transport.getInputStream();
                    int r;
                    while ((r = in.read(buf)) != -1) {
                        terminal.writeBytes(buf, 0, r);
                    }
                } catch (IOException ioe) {
    				LOG.log(Level.SEVERE, "I/O loop failed.", ioe);
                } finally {
					tx.close();
					try {
						ConsoleReader reader = new ConsoleReader(terminal);
						reader.printStringNewline("Disconnected");
						reader.readLine("Press RETURN.");
					}
					catch (IOException ioe) {
					}
					terminal.clearScreen();
					ServerSideWebSocketEndpoint.this.transport = null;
					startConnector(terminal);
                }
            }
        }.start();
	}

	@Override
	protected WebVirtualTerminal getWebTerminal(final Session session) throws IOException, ProfileException, AuthenticationException {

		// Get the session ID from the "sessionId" querystring parameter, so we can use it
		// to keep track of users and the terminals they might have.
		List<String> list = session.getRequestParameterMap().get("sessionId");
		String userSessionId = list == null ? null : list.get(0);
		
		// Get the map of terminals for this user
		Map<String,WebVirtualTerminal> userTerminals = null;
		if(userSessionId != null)
			userTerminals = terminals.get(userSessionId);
		
		// Maybe first request for this user
		if(userTerminals == null) {
			userTerminals = Collections.synchronizedMap(new HashMap<String,WebVirtualTerminal>());
			terminals.put(userSessionId, userTerminals);
		}
		
		// Get the client side terminal ID from the "terminalId" querystring parameter. 
		// If there is no value, an existing terminal is reused or a new one is opened.
		list = session.getRequestParameterMap().get("terminalId");
		String terminalId = list == null ? null : list.get(0);

		// Get the terminal to return
		WebVirtualTerminal webVT = null;
		
		// 	If there is no new terminal ID, give back any existing terminal, or
		//  if there is one specified, return it.
		if(terminalId == null && !userTerminals.isEmpty()) 
			webVT = userTerminals.values().iterator().next();
		else if(terminalId != null && userTerminals.containsKey(terminalId))
        	webVT = userTerminals.get(terminalId);
		else {
			// else create a new terminal, keyed by the given terminal ID or a random one if none
			// was given. Any reconnections from the same client side terminal will get the same 
			// server side terminal.
			webVT = new WebVirtualTerminal();
			userTerminals.put(terminalId == null ? UUID.randomUUID().toString() : terminalId, webVT);
	        startConnector(webVT.getEmulation());
		}
		
        return webVT;
	}

	@Override
	protected void onInitTerminal(int width, int height) throws IOException {
	}

	@Override
	protected void onOpenTerminal() throws Exception {
	}

	private void startConnector(final Terminal terminal) {
		URIConnector connector = new URIConnector(null, terminal, new URIConnector.Callback() {
			@Override
			public void connect(TerminalProtocolTranport transport) {
				ServerSideWebSocketEndpoint.this.connect(transport);
			}
			@Override
			public void connectionFailed(Throwable error) {
				try {
					ConsoleReader reader = new ConsoleReader(terminal);
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					reader.readLine("Press RETURN to try again.");
					terminal.clearScreen();
					startConnector(terminal);
				} catch (IOException ioe) {
					LOG.log(Level.SEVERE, "Failed to ask for a new connection.", ioe);
				}
			}
		});
		connector.start();
	}

}
