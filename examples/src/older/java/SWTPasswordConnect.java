import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.terminal.schemes.bsd.RCommandSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RExecSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RLoginSchemeHandler;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;
import com.sshtools.terminal.schemes.socket.SocketSchemeHandler;
import com.sshtools.terminal.schemes.telnet.TelnetSchemeHandler;
import com.sshtools.terminal.vt.URIHandler;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.swt.SWTTerminalPanel;
import com.sshtools.terminal.vt.swt.SWTURIFinder;
import com.sshtools.terminal.vt.swt.SWTVirtualTerminal;
import com.sshtools.virtualsession.ui.swt.SWTVirtualSessionManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SWTPasswordConnect {
	public static void main(String[] args) throws Exception {

		ConnectionManager manager = ConnectionManager.getInstance();
		manager.registerSchemeHandler(new SocketSchemeHandler());
		manager.registerSchemeHandler(new TelnetSchemeHandler());
		manager.registerSchemeHandler(new RLoginSchemeHandler());
		manager.registerSchemeHandler(new RExecSchemeHandler());
		manager.registerSchemeHandler(new RCommandSchemeHandler());
		manager.registerSchemeHandler(new NativeSchemeHandler());
		
		/*
		 * Try using the Maverick SSH implementation first. If this fails
		 * then fall back to the SSHAPI based SshSchemeHandler
		 */
		try {
			Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.maverickssh.MaverickSshSchemeHandler");
			ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
		} catch (Throwable t) {
			System.err.println("Maverick not available, trying SSHAPI.");
			try {
				Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.ssh.SshSchemeHandler");
				ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
			} catch (Throwable t2) {
				System.err.println("Neither Maverick or SSHAPI found, no SSH support avaialable.");
			}
		}

		/*
		 * Create the window, exiting when it is closed
		 */
		final Shell frame = new Shell();
		Display display = frame.getDisplay();
		frame.setLayout(new FillLayout());
		frame.setText("Terminal Emulator");
		frame.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				System.exit(0);
			}
		});
		
		/*
		 * Create the virtual session manager used by the terminal
		 */
		SWTVirtualSessionManager mgr = new SWTVirtualSessionManager(frame,
				SWT.BORDER);

		/*
		 * Create a SWT widget to be the display used by the virtual terminal
		 */
		final VirtualTerminal vt1 = new SWTVirtualTerminal(mgr);
		
		vt1.getDisplay().setResizeStrategy(2);

		/*
		 * Add a listener to the underlying SWT terminal panel which will handle
		 * finding URI's as the mouse events occur and open a web browser
		 * (SWTURIFinder is a utility in SSHTERM and will work with the
		 * graphical AWT/SWT VTs)
		 */
		new SWTURIFinder((SWTTerminalPanel) vt1.getDisplay(), new URIHandler() {
			public void released(URI uri, int mouseButton) {
			}

			public void pressed(URI uri, int mouseButton) {
			}

			public void exited(URI uri) {
			}

			public void entered(URI uri) {
			}

			public void clicked(URI uri, int mouseButton) {
				try {
					Desktop.getDesktop().browse(uri);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		/*
		 * Now begin the connection to the URI. This text based version will
		 * just sit and wait for input, then try to connect to it. If no URI is
		 * supplied on startup then one will be asked for
		 */
		startConnector(frame, vt1, args);
		
		/*
		 * Display the window and size it
		 */
		frame.setSize(640, 480);
		frame.open();
		
		/*
		 * Wait for the window to be closed, then shutdown
		 */
		while (!frame.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		
		if (!frame.isDisposed()) {
			frame.dispose();
		}

	}

	private static void startConnector(final Shell frame, final VirtualTerminal vt1, final String[] args) {
		URIConnector connector = new URIConnector(args, vt1, new VTWindow() {
			@Override
			public void pack() {
				frame.pack();
			}
		}, new URIConnector.Callback() {
			@Override
			public void connectionFailed(Throwable exception) {
				// Connection failed, wait for RETURN then start again on the
				// same VT
				vt1.getEmulation().putString("Failed to connect. " + exception.getMessage() + "\r\n");
				vt1.getEmulation().putString("Press RETURN to try again.");
				vt1.getEmulation().readLine();
				vt1.getEmulation().clearScreen();
				startConnector(frame, vt1, args);
			}
		});
		connector.start();
	}
}
