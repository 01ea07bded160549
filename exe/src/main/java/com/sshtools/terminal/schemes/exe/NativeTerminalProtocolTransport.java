/*
 * Runs a local program inside a pseudo-terminal and exposes its streams to the terminal emulator.
 * init must supply the Terminal before connect, because doConnect reads its type for TERM and its
 * columns and rows for the first window size. doConnect builds the command line from the profile's
 * URI path and NativeSchemeOptions, or falls back to a shell found through "which" or fixed paths,
 * merges the process environment with the profile's entries and starts the process through pty4j.
 * Later resizes go to the live process, and disconnect closes the streams, ends the process and
 * records its exit status.
 */
package com.sshtools.terminal.schemes.exe;

import com.pty4j.PtyProcess;
import com.pty4j.WinSize;
import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.UnbufferedTerminalProtocolTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NativeTerminalProtocolTransport implements TerminalProtocolTranport, UnbufferedTerminalProtocolTransport {

	final static Log LOG = LogFactory.getLog(NativeTerminalProtocolTransport.class);
	
	/**
	 * Starts true and is cleared by connect whether doConnect returns or throws.
	 */
	private boolean connectionPending = true;
	private InputStream err;
	/**
	 * Stays -1 until disconnect has destroyed the process, waited for it and read its exit value.
	 */
	private int exitStatus = -1;
	private int height;
	private InputStream in;
	private OutputStream out;
	private ResourceProfile profile;
	private PtyProcess pty;
	private String shLocation;
	private Terminal terminal;
	private int width;

	@Override
	public ProfileTransport<Terminal> cloneTransport(Terminal terminal) throws CloneNotSupportedException, ProfileException {
		throw new CloneNotSupportedException("This transport does not support cloning.");
	}

	public boolean connect(ResourceProfile profile, Object parentUIComponent) throws ProfileException, AuthenticationException {
		try {
			return doConnect(profile);
		}
		finally {
			connectionPending = false;
		}
	}

	/**
	 * Each stream is closed in its own try, and close failures are swallowed, so one failed close
	 * does not stop the others or the process teardown.
	 */
	public void disconnect() throws IOException {
		try {
			if (in != null)
				in.close();
		}
		catch (IOException e) {
		}
		finally {
			in = null;
		}
		try {
			if (out != null)
				out.close();
		}
		catch (IOException e) {
		}
		finally {
			out = null;
		}
		try {
			if (err != null)
				err.close();
		}
		catch (IOException e) {
		}
		finally {
			err = null;
		}
		try {
			if (pty != null) {
				pty.destroy();
				pty.waitFor();
				exitStatus = pty.exitValue();
			}
		}
		catch (InterruptedException | IllegalStateException e) {
		}
		catch (Exception ioe) {
			ioe.printStackTrace();
		}
		finally {
			pty = null;
		}
		profile = null;
	}

	public int getDefaultEOL() {
		return Terminal.EOL_CR;
	}

	public InputStream getErrorInputStream() {
		return err;
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public String getHostDescription() {
		return profile.getURI().getPath();
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public ResourceProfile getProfile() {
		return profile;
	}

	public String getProtocolDescription() {
		return "";
	}

	public Object getProvider() {
		return pty;
	}

	@Override
	public Terminal getHandler() {
		return terminal;
	}

	public String getTransportDescription() {
		return "Process";
	}

	@Override
	public void init(Terminal terminal) {
		this.terminal = terminal;
	}

	public boolean isCloneTransportSupported() {
		return false;
	}

	/**
	 * Connection is judged by the input stream alone, which doConnect takes from the process and
	 * disconnect sets to null.
	 */
	public boolean isConnected() {
		return in != null;
	}

	public boolean isConnectionPending() {
		return connectionPending;
	}

	public boolean isProtocolSecure() {
		return false;
	}

	public boolean isTransportSecure() {
		return false;
	}

	/**
	 * Before a process exists the size is only stored, and doConnect then replaces it with the
	 * terminal's own columns and rows.
	 */
	public void setScreenSize(int w, int h) {
		this.width = w;
		this.height = h;
		if (pty != null)
			setScreenSize();
	}

	private boolean doConnect(ResourceProfile profile) throws ProfileException, AuthenticationException {
		try {
			List<String> args = new ArrayList<>();
			// Leading slashes are stripped, so a URI path of "/usr/bin/top" becomes "usr/bin/top"
			// and is passed as the program name in that form.
			String cmd = profile.getURI().getPath();
			if (cmd == null)
				cmd = "";
			else
				while (cmd.startsWith("/"))
					cmd = cmd.substring(1);
			NativeSchemeOptions opts = (NativeSchemeOptions) profile.getSchemeOptions(NativeSchemeOptions.class);
			this.profile = profile;
			// A non-empty path is run directly; an empty one makes the code pick a shell for the
			// platform.
			if (cmd != null && !cmd.equals("")) {
				args.add(cmd);
			}
			else if (SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX || SystemUtils.IS_OS_MAC_OSX) {
				// Prefer bash, falling back to sh
				shLocation = findCommand("bash", "/usr/bin/bash", "/bin/bash");
				if (shLocation == null) {
					shLocation = findCommand("sh", "/usr/bin/sh", "/bin/sh");
					if (shLocation == null) {
						if (cmd.equals(""))
							throw new IOException("Nothing to execute.");
						else {
							args.add(cmd);
							args.addAll(opts.getArguments());
						}
					}
					else {
						args.add(shLocation);
					}
				}
				else {
					args.add(shLocation);
				}
				if (opts.isLoginShell())
					args.add("--login");
			}
			else if (SystemUtils.IS_OS_WINDOWS) {
				// On Windows the program is started through "cmd.exe /c start", and cmd.exe itself
				// is run when the path is empty.
				args.add("cmd.exe");
				args.add("/c");
				args.add("start");
				if (!cmd.equals(""))
					args.add(cmd);
				else
					args.add("cmd.exe");

			}
			args.addAll(opts.getArguments());
			LOG.info("Command args:");
			for (Object a : args) {
				LOG.info("   " + a);
			}
			Properties env = new Properties();
			// PtyProcess replaces the whole environment, so the shell starts from this one (PATH, HOME)
			env.putAll(System.getenv());
			if (opts != null)
				env.putAll(opts.getEnv());
			// Set after the profile environment is copied, so it overrides any TERM there. SHELL
			// works the same way.
			env.put("TERM", terminal.getTerminalType());
			if (shLocation != null)
				env.put("SHELL", shLocation);
			String directory = opts != null && opts.getDirectory() != null ? opts.getDirectory().getAbsolutePath() : null;
			// PtyProcess.exec takes a String map, so the Properties are copied into one key by
			// key.
			Map<String, String> envm = new HashMap<>();
			for (Object k : env.keySet()) {
				envm.put((String) k, env.getProperty((String) k));
			}
			pty = PtyProcess.exec(args.toArray(new String[0]), envm, directory);
			in = pty.getInputStream();
			out = pty.getOutputStream();
			width = terminal.getColumns();
			height = terminal.getRows();
			setScreenSize();
			return true;
		}
		catch (Exception ioe) {
			// Any failure, including an empty command with no shell found, is rethrown wrapped in
			// ProfileException.
			throw new ProfileException(ioe);
		}
	}

	/**
	 * Strips trailing newlines from the "which" output, so "/bin/bash\n" becomes "/bin/bash"; if
	 * "which" fails, it returns the first of places that exists, or null when none do.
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
		if (location != null) {
			while (location.endsWith("\n"))
				location = location.substring(0, location.length() - 1);
		}
		return location;
	}

	private void setScreenSize() {
		LOG.info("Setting screen size to " + width + "x" + height);
		pty.setWinSize(new WinSize(width, height));
	}

	/**
	 * Merges stderr into stdout and reads all output before waiting, so the child cannot block on
	 * a full pipe; the output is decoded with the platform default charset, and null is returned
	 * on a non-zero exit or any exception.
	 */
	private final static String execAndCapture(String... args) {
		try {
			ProcessBuilder builder = new ProcessBuilder(args);
			builder.redirectErrorStream(true);
			Process process = builder.start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(process.getInputStream(), out);
			int ret = process.waitFor();
			if (ret != 0)
				throw new IOException("Got non-zero return status.");
			else
				return new String(out.toByteArray());
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
