/*
 * WebSocket endpoint for a browser that does its own terminal emulation and is wired to a remote
 * connection. Opening the terminal starts a URIConnector; once it supplies a transport, socket
 * input is written to the transport while a daemon thread relays the transport's output back with
 * dataBlockOut. On failure or disconnect the user is prompted and a new connector starts. The
 * output and transport fields are shared by the socket callbacks and the relay thread, and null
 * means not connected.
 */
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.websocket.AbstractAnnotatedClientSideTerminalEndpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/terminal/client-emulation")
public class ClientSideWebSocketEndpoint extends AbstractAnnotatedClientSideTerminalEndpoint {

	final static Logger LOG = Logger.getAnonymousLogger();
	
	private OutputStream output;
	private TerminalProtocolTranport transport;
	
	@Override
	protected void onInitTerminal(String term, int width, int height) throws IOException {
	}

	@Override
	protected void onOpenTerminal() throws Exception {
		
		// Connect
		startConnector();
	}

	@Override
	protected void changeTerminalDimensions(int width, int height) throws IOException {
		// The size can change before a transport exists or after it is dropped, so the resize is
		// skipped then.
		if(transport != null)
			transport.setScreenSize(width, height);
	}

	@Override
	protected void onDataIn(byte[] array, int off, int len) throws IOException {
		// Until connected, or once the relay thread clears output, typed data goes to the
		// superclass handler instead of the remote.
		if(output != null) {
			output.write(array, off, len);
			output.flush();
		} else
			super.onDataIn(array, off, len);
	}

	private void startConnector() {
		URIConnector connector = new URIConnector(null, terminal, new URIConnector.Callback() {

			@Override
			public void connectionFailed(Throwable error) {
				try {
					ConsoleReader reader = new ConsoleReader(terminal);
					reader.printNewline();
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					// This blocks until RETURN, then starts a fresh connector, so failed attempts
					// repeat until one succeeds.
					reader.readLine("Press RETURN to try again.");
					terminal.clearScreen();
					startConnector();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}

			@Override
			public void connect(TerminalProtocolTranport transport) {
				ClientSideWebSocketEndpoint.this.connect(transport);
				
			}
		});
		connector.start();
	}
	
	protected void connect(final TerminalProtocolTranport transport) {

		this.transport = transport;
		this.output = transport.getOutputStream();
		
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
                        dataBlockOut(buf, 0, r);
                    }
                } catch (IOException ioe) {
    				LOG.log(Level.SEVERE, "I/O loop failed.", ioe);
                } finally {
					// Cleared before the prompt so onDataIn stops writing to the closed transport.
					output = null;
					try {
						ConsoleReader reader = new ConsoleReader(terminal);
						reader.printNewline();
						reader.printStringNewline("Disconnected");
						reader.readLine("Press RETURN to try again.");
					}
					catch (IOException ioe) {
					}
					terminal.clearScreen();
					// Resizes are ignored until the new connector supplies a transport.
					ClientSideWebSocketEndpoint.this.transport = null;
					ClientSideWebSocketEndpoint.this.startConnector();
                }
            }
        }.start();
	}

}
