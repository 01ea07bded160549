/*
 * Builds a Swing window whose session manager holds one terminal with a scroll bar. Below it sits
 * a status bar with connection, label, screen size and data light elements, each of which is given
 * the manager. A link finder attached to the terminal's emulation opens clicked URIs in the
 * desktop browser. After the frame is packed and shown, startConnector runs a URIConnector thread.
 * Its failure callback prompts for RETURN on the terminal, clears the screen and starts a fresh
 * connector with the same arguments.
 */
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.URIHandlerAdapter;
import com.sshtools.terminal.vt.swing.SwingDataLights;
import com.sshtools.terminal.vt.swing.SwingScrollBar;
import com.sshtools.terminal.vt.swing.SwingStatusScreenSizeMonitor;
import com.sshtools.terminal.vt.swing.SwingTerminalStatusBar;
import com.sshtools.terminal.vt.swing.SwingURIFinder;
import com.sshtools.terminal.vt.swing.SwingVirtualTerminal;
import com.sshtools.virtualsession.status.swing.SwingStatusConnectionMonitor;
import com.sshtools.virtualsession.status.swing.SwingStatusLabel;
import com.sshtools.virtualsession.ui.swing.SwingVirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SwingPasswordConnect {

	public static void main(final String[] args) throws Exception {
		// Make sure Profiles are initialised in the example project
		ExampleUtils.init();

		// Create UI
		SwingVirtualSessionManager terminal = new SwingVirtualSessionManager();

		SwingTerminalStatusBar statusBar = new SwingTerminalStatusBar();

		// Each status element is given the session manager rather than the terminal itself.
		SwingStatusConnectionMonitor monitor = new SwingStatusConnectionMonitor(terminal);
		statusBar.addElement(monitor);

		SwingStatusLabel about = new SwingStatusLabel("SwingPassword connect example", 1.0);
		statusBar.addElement(about);

		SwingStatusScreenSizeMonitor size = new SwingStatusScreenSizeMonitor(terminal);
		statusBar.addElement(size);

		statusBar.addElement(new SwingDataLights(terminal));

		JFrame frame = new JFrame();

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing the window exits the JVM, which ends any connector thread blocked on a
				// prompt.
				System.exit(0);
			}
		});

        JPanel main = new JPanel(new BorderLayout());
        main.add(terminal, BorderLayout.CENTER);
        main.add(statusBar, BorderLayout.SOUTH);

        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(main, BorderLayout.CENTER);

        final SwingVirtualTerminal vt1 = new SwingVirtualTerminal();

		vt1.getDisplay().setResizeStrategy(ResizeStrategy.SCREEN);

        vt1.addVirtualTerminalComponent(new SwingScrollBar(), BorderLayout.EAST, 0);

        // The terminal joins the manager, which is already in the frame's content, before the
        // frame is packed.
        terminal.addVirtualSession(vt1);

		// The finder is given the emulation rather than the display panel, and only clicked is
		// overridden.
		@SuppressWarnings("unused")
		SwingURIFinder finder = new SwingURIFinder(vt1.getEmulation(), new URIHandlerAdapter() {
			@Override
			public void clicked(URI uri, int button) {
				try {
					Desktop.getDesktop().browse(uri);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		});


		frame.pack();
		frame.setVisible(true);

		startConnector(args, frame, vt1);
	}

	private static void startConnector(final String[] args, final JFrame frame, final SwingVirtualTerminal vt1) {
		URIConnector connector = new URIConnector(args, vt1.getEmulation(), new URIConnector.Callback() {

			@Override
			public void connectionFailed(Throwable error) {
				try {
					ConsoleReader reader = new ConsoleReader(vt1.getEmulation());
					reader.printNewline();
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					// The wait blocks the connector thread that reported the failure, not the
					// Swing event thread.
					reader.readLine("Press RETURN to try again.");
					vt1.getEmulation().clearScreen();
					// Each retry makes a new URIConnector, since a finished thread cannot be
					// started again.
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
