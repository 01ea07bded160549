/*
 * Runs a local program inside a pseudo-terminal and exposes its streams as a terminal transport
 * for a virtual session. init must run before connect, because connect reads the terminal type,
 * columns and rows from the session's emulation. connect builds the command line from the
 * profile's URI path and scheme options, starts a PtyProcess and pushes the initial screen size.
 * When the path is empty it uses bash or sh on Unix-like systems, found through `which` or fixed
 * paths, and cmd.exe on Windows. disconnect closes the streams, destroys and waits for the
 * process, and records its exit status.
 */
package com.sshtools.terminal.schemes.exe;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.pty.PtyProcess;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.virtualsession.VirtualSession;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NativeTerminalProtocolTransport implements TerminalProtocolTranport, UnbufferedTerminalProtocolTransport {

	final static Log LOG = LogFactory.getLog(NativeTerminalProtocolTransport.class);
	private InputStream err;
	private InputStream in;
	private OutputStream out;
	private PtyProcess pty;
	private VirtualSession terminal;
	private ResourceProfile profile;
	/**
	 * Starts true, and connect clears it in a finally block whether the connection succeeded or
	 * threw.
	 */
	private boolean connectionPending = true;
	private String tty;
	private String shLocation;
	/**
	 * exitStatus stays -1 until disconnect reads it from a process it has waited for.
	 */
	private int width, height, exitStatus = -1;

	public boolean connect(ResourceProfile profile, Object parentUIComponent)
			throws ProfileException, AuthenticationException {

		try {
			return doConnect(profile);
		} finally {
			connectionPending = false;
		}
	}

	public boolean isConnectionPending() {
		return connectionPending;
	}

	/**
	 * Asks `which` first; execAndCapture gives null on a non-zero exit or any failure, and then
	 * the first fallback path that exists is used. Trailing newlines are stripped, so
	 * "/bin/bash\n" becomes "/bin/bash". Returns null when nothing is found.
	 */
	private String findCommand(String command, String... places) {
		String location = execAndCapture("which", command);
		if (location == null) {
			for (String place : places) {
				File f = new File(place);
				if (f.exists()) {
					location = f.getAbsolutePath();
					break;
				}
			}
		}
		if (location != null)
			while (location.endsWith("\n"))
				location = location.substring(0, location.length() - 1);
		return location;
	}

	/**
	 * Puts a backslash before each backslash or double quote, so a"b becomes a\"b and can sit
	 * inside double quotes.
	 */
	private String escapeArg(String arg) {
		char[] ch = arg.toCharArray();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ch.length; i++) {
			char c = ch[i];
			if (c == '\\') {
				buf.append('\\');
			} else if (c == '"') {
				buf.append('\\');
			}
			buf.append(c);
		}
		return buf.toString();
	}

	private boolean doConnect(ResourceProfile profile) throws ProfileException, AuthenticationException {

		try {
			List<String> args = new ArrayList<String>();
			// Leading slashes are removed, so a URI path of "//top" yields "top".
			String cmd = profile.getURI().getPath();
			if (cmd == null)
				cmd = "";
			else
				while (cmd.startsWith("/"))
					cmd = cmd.substring(1);

			NativeSchemeOptions opts = (NativeSchemeOptions) profile.getSchemeOptions(NativeSchemeOptions.class);

			this.profile = profile;

			boolean outputTty = false;

			// An empty path means a default shell is started instead of a named program.
			if (cmd == null || cmd.equals("")) {
				if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_MAC_OSX) {
					boolean canStty = false;
					// bash is preferred; sh is looked up only when bash is not found.
					shLocation = findCommand("bash", "/usr/bin/bash", "/bin/bash");
					if (shLocation == null) {
						shLocation = findCommand("sh", "/usr/bin/sh", "/bin/sh");
						if (shLocation == null) {
							/*
							 * Weird if this is the case. Might be a 'Dummy'
							 * local session. Try and execute the uri path with
							 * the options set on the profile.
							 */
							if (cmd.equals("")) {
								// With neither shell found this IOException reaches the catch
								// below and is wrapped in a ProfileException.
								throw new IOException("Nothing to execute.");
							} else {
								args.add(cmd);
								addArgs(args, opts);
							}
						} else 
							args.add(shLocation);
					} else {
						args.add(shLocation);
					}

					// --login goes right after the shell path and before the profile arguments
					// added below.
					if (opts.isLoginShell())
						args.add("--login");

				} else if (SystemUtils.IS_OS_WINDOWS) {
					// On Windows the command line becomes cmd.exe /c start cmd.exe, or the named
					// command in place of the last cmd.exe.
					args.add("cmd.exe");
					args.add("/c");
					args.add("start");
					if (!cmd.equals(""))
						args.add(cmd);
					else
						args.add("cmd.exe");
				}
			} else
				args.add(cmd);

			// Profile arguments always come last, so bash with a login shell and arguments ["-x"]
			// gives [/bin/bash, --login, -x].
			addArgs(args, opts);

			LOG.info("Command args:");
			for (Object a : args)
				LOG.info("   " + a);

			// The option environment is passed as the Properties defaults, while TERM is put
			// directly and comes from the session's emulation.
			Properties env = opts == null ? new Properties()
					: new Properties(opts.getEnv());
			env.put("TERM",
					((VirtualTerminal) terminal).getEmulation()
							.getTerminalType());
			
			// The first list element is the program to run and the rest become its arguments.
			String executable = args.remove(0);
			String[] arguments = args.toArray(new String[0]);
			// A null directory is passed when the options give none.
			String directory = opts == null || opts.getDirectory() == null ? null : opts.getDirectory().getAbsolutePath();
			
			pty = new PtyProcess(executable, arguments, directory, env);			
			in = pty.getInputStream();
			out = pty.getOutputStream();
			tty = pty.getPtyName();
			LOG.info("TTy is " + tty);
			// The initial size comes from the emulation and is sent to the pty by the private
			// setScreenSize.
			width = ((VirtualTerminal) terminal).getEmulation().getColumns();
			height = ((VirtualTerminal) terminal).getEmulation().getRows();

			setScreenSize();
			return true;
		} catch (Exception ioe) {
			// Any failure while building or starting the process surfaces as a ProfileException.
			throw new ProfileException(ioe);
		}
	}

	private void addArgs(List args, NativeSchemeOptions opts) {
		for (Iterator it = opts.getArguments().iterator(); it.hasNext();) {
			args.add((String) it.next());
		}

	}

	/**
	 * Joins the option arguments onto cmd, each quoted and escaped, so "ls" with arguments [a b,
	 * x"y] gives ls "a b" "x\"y". Returns cmd unchanged when opts is null.
	 */
	private String appendArguments(String cmd, NativeSchemeOptions opts) {
		if (opts != null) {
			for (Iterator it = opts.getArguments().iterator(); it.hasNext();) {
				String arg = (String) it.next();
				if (cmd.length() > 0)
					cmd += " ";
				cmd += '"' + escapeArg(arg) + '"';
			}
		}
		return cmd;
	}

	public void disconnect() throws IOException {

		// Each resource is released in its own try so a failure on one does not stop the others.
		// The fields are nulled in finally blocks, so isConnected reports false afterwards.
		try {
			if (in != null)
				in.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			in = null;
		}
		try {
			if (out != null)
				out.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			out = null;
		}
		try {
			if (pty != null) {
				// destroy is followed by waitFor so the exit status is final when read; an
				// interruption or IllegalStateException leaves exitStatus as it was.
				pty.destroy();
				pty.waitFor();
				exitStatus = pty.getExitStatus();
			}
		} catch (InterruptedException ie) {
		} catch (IllegalStateException ise) {
		} catch (Exception ioe) {
			ioe.printStackTrace();
		} finally {
			pty = null;
			tty = null;
		}

		profile = null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport#
	 * setScreenSize(int, int)
	 */
	public void setScreenSize(int w, int h) {
		// The size is always remembered but only pushed while a tty exists, that is, from connect to disconnect.
		width = w;
		height = h;
		if (tty != null)
			setScreenSize();
	}

	public InputStream getInputStream() {

		return in;
	}

	public OutputStream getOutputStream() {

		return out;
	}

	public InputStream getErrorInputStream() {

		// err is not assigned anywhere in this class, so this returns null.
		return err;
	}

	public boolean isConnected() {

		// Connection state is judged only by whether the pty input stream is still held.
		return in != null;
	}

	public void init(VirtualSession terminal) {

		this.terminal = terminal;

	}

	public int getDefaultEOL() {

		return 2;
	}

	public String getHostDescription() {

		// Returns the raw URI path, leading slashes included.
		return profile.getURI().getPath();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sshtools.terminal.vt.TerminalProtocolTranport#getProtocolDescription
	 * ()
	 */
	public String getProtocolDescription() {

		return "";
	}

	public boolean isProtocolSecure() {

		return false;
	}

	public String getTransportDescription() {

		return "Process";
	}

	public boolean isTransportSecure() {

		return false;
	}

	public VirtualSession getVirtualSession() {

		return terminal;
	}

	public Object getProvider() {

		return pty;
	}

	public ResourceProfile getProfile() {

		return profile;
	}

	public int getExitStatus() {

		return exitStatus;
	}

	public ProfileTransport cloneVirtualSession(VirtualSession terminal)
			throws CloneNotSupportedException, ProfileException {

		throw new CloneNotSupportedException(
				"This transport does not support cloning.");
	}

	public boolean isCloneVirtualSessionSupported() {

		return false;
	}

	/**
	 * Sends the stored width and height to the pty, which must exist; an IOException is rethrown
	 * unchecked.
	 */
	private void setScreenSize() {
		LOG.info("Setting screen size to " + width + "x" + height);
		try {
			pty.sendResizeNotification(new Dimension(width, height), new Dimension());
		} catch (IOException e) {
			throw new RuntimeException("Failed to set screen size.", e);
		}

	}

	/**
	 * Runs a command with stderr merged into stdout and copies the output to System.out. Returns
	 * the exit code, or -1 on any failure.
	 */
	private static final int exec(String... args) {
        try {

    		ProcessBuilder builder = new ProcessBuilder(args);
    		builder.redirectErrorStream(true);
    		Process process = builder.start();
    		IOUtils.copy(process.getInputStream(), System.out);
            return process.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
	
	/**
	 * Collects the merged output in memory and decodes it with the platform default charset. Any
	 * failure yields null.
	 */
	private static final String execAndCapture(String... args) {
        try {
    		ProcessBuilder builder = new ProcessBuilder(args);
    		builder.redirectErrorStream(true);
    		Process process = builder.start();
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		IOUtils.copy(process.getInputStream(), out);
            int ret  = process.waitFor();
            // A non-zero exit, such as `which` finding nothing, becomes an exception so the catch
            // returns null and findCommand moves on to its fallback paths.
            if(ret != 0)
            	throw new IOException("Got non-zero return status.");
            return new String(out.toByteArray());
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
