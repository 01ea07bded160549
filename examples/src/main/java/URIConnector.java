/*
 * Runs one connection attempt on its own thread. run first ends any recording left from an earlier
 * attempt, then connects either to the URI in the first argument or to one typed at prompts on the
 * terminal. connect builds a profile and a transport from the URI, switches the terminal's input
 * end-of-line to the transport's default and hands the transport to the callback. Any Throwable
 * from these steps ends up in callback.connectionFailed, still on this thread.
 */
import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalViewport;
import com.sshtools.terminal.screen.input.ConsoleReader;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Connects to the URI given in the arguments, or asks the user what URI they
 * wish to connect to. Failures are reported to the callback.
 */
public class URIConnector extends Thread {

	private Callback callback;
	private String[] args;
	/**
	 * Set by connect and read later by the resize listener that connect adds.
	 */
	private TerminalProtocolTranport transport;
	private Terminal vt;

	public URIConnector(String[] args, Terminal vt, Callback callback) {
		this.args = args;
		this.vt = vt;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			/* A recording asked for at an earlier prompt ends with its connection */
			OutputStream recording = vt.getRecordingStream();
			vt.stopRecording();
			// Only file streams are closed, so System.out and System.err, used for the _sysout_
			// and _syserr_ answers, stay open.
			if (recording instanceof FileOutputStream)
				recording.close();
			if (args != null && args.length > 0) {
				connect(args[0], args.length > 1 ? args[1] : "ansi");
			} else {
				askForURI();
			}
		} catch (Throwable t) {
			callback.connectionFailed(t);
		}
	}

	private void askForURI() throws URI.MalformedURIException, ProfileException, IOException, AuthenticationException {
		ConsoleReader reader = new ConsoleReader(vt);
		String defaultLocation = "ssh://" + System.getProperty("user.name") + "@localhost";
		if (ConnectionManager.getInstance().getSchemeHandler("ssh") == null) {
			defaultLocation = "telnet://localhost";
		}
		URI defaultURI = new URI(defaultLocation);
		String location = reader.readLine("URI [Enter for " + defaultURI + "]: ");
		// Only an empty answer takes the default; an answer of spaces is kept as typed.
		location = location.equals("") ? defaultLocation : location;
		String defaultTermType = "xterm";
		String termType = reader.readLine("Term type [Enter for " + defaultTermType + "]: ");
		termType = termType.equals("") ? defaultTermType : termType;
		String file = reader.readLine("Record to file [Enter to not record]: ");
		if (!file.equals("")) {
			vt.setRecordPrintableOnly(true);
			if (file.equals("_sysout_")) {
				vt.startRecording(System.out);
			} else if (file.equals("_syserr_")) {
				vt.startRecording(System.err);
			} else {
				/* Record files stay inside the working directory, whoever types the name */
				File dir = new File("").getCanonicalFile();
				File f = new File(file).getCanonicalFile();
				// Path.startsWith compares whole name elements, so with working directory /w a
				// name that resolves to /wx/f is refused, and the IOException reaches
				// connectionFailed.
				if (!f.toPath().startsWith(dir.toPath()))
					throw new IOException("Record file must be inside " + dir + ".");
				// This stream stays open while the session runs and is closed when the next run on
				// this terminal fetches it as the recording stream.
				vt.startRecording(new FileOutputStream(f));
			}

		}
		reader.printNewline();
		reader.printStringNewline("Connecting to '" + location + "' (" + termType + ")");

		connect(location, termType);
	}

	private void connect(String location, String termType)
			throws URI.MalformedURIException, ProfileException, IOException, AuthenticationException {

		URI uri = new URI(location);

		vt.setTerminalType(termType);

		ResourceProfile profile = new ResourceProfile(uri);
		transport = (TerminalProtocolTranport) profile.createProfileTransport();
		transport.init(vt);
		// A false result becomes a ProfileException, which run passes to connectionFailed.
		if (!transport.connect(profile, null)) {
			throw new ProfileException("Cannot connect to " + location);
		}

		ConsoleReader cr = new ConsoleReader(vt);
		cr.printStringNewline("Connected using " + vt.getColumns() + "x" + vt.getRows() + " screen ..\n");
		// Only an IOException or an AuthenticationException from the callback restores the saved
		// end-of-line before being rethrown.
		int wasEOL = vt.getInputEOL();
		vt.setInputEOL(transport.getDefaultEOL());
		try {
			callback.connect(transport);
		} catch (IOException ioe) {
			vt.setInputEOL(wasEOL);
			throw ioe;
		} catch (AuthenticationException ae) {
			vt.setInputEOL(wasEOL);
			throw ae;
		}
		// Resizes of the emulation reach the transport, e.g. the pty of a native shell
		if (vt instanceof TerminalViewport)
			((TerminalViewport<?, ?, ?>) vt).addResizeListener((term, cols, rows, remote) -> transport.setScreenSize(cols, rows));
	}

	public static interface Callback {

		void connectionFailed(Throwable error);

		void connect(TerminalProtocolTranport transport) throws IOException, AuthenticationException;
	}

}
