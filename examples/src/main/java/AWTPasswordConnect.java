/*
 * Registers the connection schemes, then builds on the AWT event thread a window that holds one
 * terminal inside a session manager. The window also has a scroll bar, a status bar and a link
 * finder that opens clicked URIs in the desktop browser. Once the frame is shown, startConnector
 * runs a URIConnector thread, which connects the terminal using the arguments or the answers typed
 * at its prompts. On failure the callback prompts on the same terminal and calls startConnector
 * again, so attempts repeat until one connects or the window is closed, which exits the JVM.
 */
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.URIHandler;
import com.sshtools.terminal.vt.awt.AWTDataLights;
import com.sshtools.terminal.vt.awt.AWTScrollBar;
import com.sshtools.terminal.vt.awt.AWTStatusScreenSizeMonitor;
import com.sshtools.terminal.vt.awt.AWTTerminalPanel;
import com.sshtools.terminal.vt.awt.AWTTerminalStatusBar;
import com.sshtools.terminal.vt.awt.AWTURIFinder;
import com.sshtools.terminal.vt.awt.AWTVirtualTerminal;
import com.sshtools.ui.awt.BevelPanel;
import com.sshtools.virtualsession.status.awt.AWTStatusConnectionMonitor;
import com.sshtools.virtualsession.status.awt.AWTStatusLabel;
import com.sshtools.virtualsession.ui.awt.AWTVirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;

public class AWTPasswordConnect {

    public static void main(final String[] args) throws Exception {
        // Make sure Profiles are initialised in the example project
        ExampleUtils.init();

        // Create UI
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                init(args);
            }
        });

    }

    static void init(final String[] args) {
    	// The screen size monitor and the data lights watch this manager, while the connection
    	// monitor watches vt1 directly.
    	final AWTVirtualSessionManager terminal = new AWTVirtualSessionManager();
        Frame frame = new Frame();

        frame.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent evt) {
                // Exiting the JVM here also ends any connector thread that is still waiting for
                // input.
                System.exit(0);
            }
        });

        try {

        	final AWTVirtualTerminal vt1 = new AWTVirtualTerminal();
			vt1.getEmulation().setIBMCharset(true);

			vt1.getDisplay().setResizeStrategy(ResizeStrategy.SCREEN);


            vt1.addVirtualTerminalComponent(new AWTScrollBar(), BorderLayout.EAST, 0);

            AWTTerminalStatusBar statusBar = new AWTTerminalStatusBar();
            AWTStatusConnectionMonitor monitor = new AWTStatusConnectionMonitor(BevelPanel.THIN_LOWERED, vt1);
            statusBar.addElement(monitor);

            AWTStatusLabel about = new AWTStatusLabel(BevelPanel.THIN_LOWERED, "AWTPassword connect example", 1.0);
            statusBar.addElement(about);

            AWTStatusScreenSizeMonitor size = new AWTStatusScreenSizeMonitor(BevelPanel.THIN_LOWERED, terminal);
            statusBar.addElement(size);

            statusBar.addElement(new AWTDataLights(BevelPanel.NONE, terminal));

            terminal.addVirtualSession(vt1);

            @SuppressWarnings("unused")
			AWTURIFinder finder = new AWTURIFinder((AWTTerminalPanel) vt1.getDisplay(), new URIHandler() {

				@Override
				public void released(URI uri, int button) {
				}

				@Override
				public void pressed(URI uri, int button) {
				}

				@Override
				public void exited(URI uri) {
				}

				@Override
				public void entered(URI uri) {
				}

				// Only clicks act; the other four handler methods ignore their events.
				@Override
				public void clicked(URI uri, int button) {
					try {
						// An IOException from the browser is printed and otherwise ignored, so a
						// link that fails to open leaves the terminal running.
						Desktop.getDesktop().browse(uri);
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				}
			});


            Panel main = new Panel(new BorderLayout());
            main.add(terminal, BorderLayout.CENTER);

            main.add(statusBar, BorderLayout.SOUTH);

            frame.setLayout(new BorderLayout());
            frame.add(main, BorderLayout.CENTER);

            frame.pack();
            frame.setVisible(true);

            // The connector starts only after the frame is visible, so its prompts appear in a
            // terminal already on screen.
            startConnector(args, frame, vt1);
		} catch (Exception e) {
			e.printStackTrace();
		}




    }

	private static void startConnector(final String[] args, final Frame frame, final AWTVirtualTerminal vt1) {
		URIConnector connector = new URIConnector(args, vt1.getEmulation(), new URIConnector.Callback() {

			@Override
			public void connectionFailed(Throwable error) {
				try {
					ConsoleReader reader = new ConsoleReader(vt1.getEmulation());
					reader.printNewline();
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					// This call runs on the connector thread, not the event thread, so waiting for
					// RETURN does not freeze the window.
					reader.readLine("Press RETURN to try again.");
					vt1.getEmulation().clearScreen();
					// A new connector thread is started with the same arguments, so a URI given on
					// the command line is retried each time instead of being prompted for.
					startConnector(args, frame, vt1);
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}

			@Override
			public void connect(TerminalProtocolTranport transport) {
		        vt1.connect(transport);
			}
		});
		connector.start();
	}
}
