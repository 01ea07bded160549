import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalAdapter;
import com.sshtools.virtualsession.VirtualSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class URIConnector extends Thread {
	VirtualTerminal vt;
	private VTWindow frame;
	private Callback callback;
	private String[] args;
	private TerminalProtocolTranport transport;

	public URIConnector(VirtualTerminal vt, VTWindow frame) {
		this(null, vt, frame, null);
	}

	public URIConnector(String[] args, VirtualTerminal vt, VTWindow frame,
			Callback callback) {
		this.args = args;
		this.vt = vt;
		this.frame = frame;
		this.callback = callback;
	}

	@Override
	public void run() {
		
		if (vt.getDisplay() == null)
			return;
		
		/*
		 * We want local echo on
		 */
		vt.getEmulation().setLocalEcho(true);
		
		/* 
		 * Try and connect. If command line arguments are supplied then
		 * connect straight away, otherwise ask the user for input
		 */
		try {
			if (args != null && args.length > 0) {
				/*
				 * We're being launched with a URI (and optional term type),
				 * connect straight away
				 */
				connect(args[0], args.length > 1 ? args[1] : "ansi");
			} else {
				/*
				 * No URI supplied, ask the user now
				 */
				askForURI();
			}
		} catch (Throwable t) {
			t.printStackTrace();
			/*
			 * A recording asked for at the prompt ends with the failed connection
			 */
			try {
				if (vt.getEmulation().getRecordingStream() != null)
					vt.getEmulation().stopRecording();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (callback != null)
				callback.connectionFailed(t);
		}

	}

	private void askForURI() throws URI.MalformedURIException, ProfileException,
			IOException, AuthenticationException {
		TerminalEmulation emulation = vt.getEmulation();

		/*
		 * Determine the URI to ask for. If there is an SSH scheme handler use
		 * that, otherwise just default to telnet to localhost
		 */
		String defaultLocation = "ssh://"
				+ System.getProperty("user.name") + "@localhost";
		if (ConnectionManager.getInstance().getSchemeHandler("ssh") == null)
			defaultLocation = "telnet://localhost";
		URI defaultURI = new URI(defaultLocation);

		/*
		 * Ask
		 */
		emulation.writeString("\n\nURI [Enter for " + defaultURI + "]: ");
		String location = emulation.readLine();

		/*
		 * Use default if "Enter" was pressed
		 */
		location = location.equals("") ? defaultLocation : location;

		/*
		 * TERM
		 */
		String defaultTermType = "ansi";
		emulation.writeString("Term type [Enter for " + defaultTermType
				+ "]: ");
		String termType = emulation.readLine();

		/*
		 * Default if "Enter" was pressed
		 */
		termType = termType.equals("") ? defaultTermType : termType;

		/*
		 * Record
		 */
		emulation.writeString("Record to file [Enter to not record]: ");
		String file = emulation.readLine();
		if (!file.equals("")) {
			emulation.setRecordPrintableOnly(true);
			if (file.equals("_sysout_"))
				emulation.startRecording(System.out);
			else if (file.equals("_syserr_"))
				emulation.startRecording(System.err);
			else {
				/*
				 * Record files stay inside the working directory, whoever types the name
				 */
				File dir = new File("").getCanonicalFile();
				File fileObject = new File(file).getCanonicalFile();
				if (!fileObject.toPath().startsWith(dir.toPath()))
					throw new IOException("Record file must be inside " + dir + ".");
				emulation.startRecording(new FileOutputStream(fileObject));
			}
		}

		/*
		 * Go
		 */
		emulation.writeString("\n\nConnecting to '" + location + "' (" + termType
				+ ")\n\r");
		connect(location, termType);
	}

	private void connect(String location, String termType)
			throws URI.MalformedURIException, ProfileException, IOException,
			AuthenticationException {
		URI uri = new URI(location);

		vt.getEmulation().setTerminalType(termType);
		
		/*
		 * Remote will echo
		 */
		vt.getEmulation().setLocalEcho(false);

		/*
		 * The ResourceProfile is used directly to create the transport
		 */
		ResourceProfile profile = new ResourceProfile(uri);
		transport = (TerminalProtocolTranport) profile.createProfileTransport();
		transport.init(vt);
		if (!transport.connect(profile, null)) {
			throw new ProfileException("Cannot connect to " + location);
		}
		/*
		 * If necessary, setup the VT emulation's use of the EOL. Be sure do do
		 * this before reading or writing to the VT
		 */
		vt.getEmulation().setEOL(transport.getDefaultEOL());

		/*
		 * In this simple demo, we are letting the user disconnect by closing
		 * the session. This code will close any recordings if they are in
		 * progress
		 */
		vt.addVirtualSessionListener(new VirtualTerminalAdapter() {
			@Override
			public void disconnected(VirtualSession session, Throwable t) {
				if (vt.getEmulation().getRecordingStream() != null) {
					try {
						vt.getEmulation().stopRecording();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void screenResized(VirtualTerminal terminal, final int width, final int height,
					boolean remote) {
				if(vt.getDisplay().getResizeStrategy() == 2) {
					if(remote) {
						frame.pack();
					}
					transport.setScreenSize(width, height);
				}
			}
		});

		/*
		 * To display the connection details, write directly to the terminal
		 * emulation
		 */
		vt.getEmulation().writeString(
				"Connected using " + vt.getEmulation().getWidth() + "x"
						+ vt.getEmulation().getHeight() + " screen ..\n");

		/*
		 * Now simply link up the transport with the virtual terminal and let it
		 * take over with all the data transfer! Easy wasn't it?
		 */
		vt.connect(transport);
		
		/*
		 * Apply the current screen size
		 */
		vt.getEmulation().setScreenSize(vt.getEmulation().getWidth(),
				vt.getEmulation().getHeight(), false);
	}

	/*
	 * The callback to use to report conection failures
	 */
	public interface Callback {
		public void connectionFailed(Throwable exception);
	}
}
