/*
 * Registers the connection schemes and puts one terminal into a bordered session manager inside an
 * SWT shell. It attaches a link finder that opens clicked URIs in the desktop browser, starts the
 * connector thread and only then opens the shell. main itself then runs the SWT event loop until
 * the shell is disposed. Meanwhile the connector prompts and connects, or on failure waits for
 * RETURN and starts a new connector.
 */
import com.sshtools.profile.AuthenticationException;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.URIHandlerAdapter;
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

    public static void main(final String[] args) throws Exception {
        // Make sure Profiles are initialised in the example project
        ExampleUtils.init();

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

		SWTVirtualSessionManager mgr = new SWTVirtualSessionManager(frame, SWT.BORDER);
		SWTVirtualTerminal vt1 = new SWTVirtualTerminal(mgr);
		vt1.getDisplay().setResizeStrategy(ResizeStrategy.SCREEN);

		SWTURIFinder finder = new SWTURIFinder((SWTTerminalPanel) vt1.getDisplay(), new URIHandlerAdapter() {
			@Override
			public void clicked(URI uri, int button) {
				try {
					Desktop.getDesktop().browse(uri);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
		});

        // Prompt to connect
        startConnector(frame, vt1, args);

        // The shell gets a fixed 640x480 size instead of being packed to the terminal's preferred
        // size.
        frame.setSize(640, 480);
        frame.open();

        // Each pass dispatches one pending event and sleeps when none is queued, until another
        // event arrives.
        while (!frame.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

        if (!frame.isDisposed())
            frame.dispose();

    }



	private static void startConnector(final Shell frame, final SWTVirtualTerminal vt1, final String[] args) {
		URIConnector connector = new URIConnector(args, vt1.getEmulation(), new URIConnector.Callback() {

			@Override
			public void connectionFailed(Throwable error) {
				// The failure text goes straight to the emulation before the reader prompts for
				// RETURN.
				vt1.getEmulation().writeString("Failed to connect. " + error.getMessage() + "\r\n");
				try {
					ConsoleReader reader = new ConsoleReader(vt1.getEmulation());
					reader.printNewline();
					reader.printStringNewline("Failed to connect. " + error.getMessage());
					// The wait runs on the connector thread, so the event loop in main keeps the
					// shell responsive.
					reader.readLine("Press RETURN to try again.");
					vt1.getEmulation().clearScreen();
					startConnector(frame, vt1, args);
				} catch (IOException ioe) {
					throw new RuntimeException(ioe);
				}
			}

			@Override
			public void connect(TerminalProtocolTranport transport) throws IOException, AuthenticationException {
		        vt1.connect(transport);
			}
		});
		connector.start();
	}

}
