import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.SchemeHandler;
import com.sshtools.terminal.schemes.bsd.RCommandSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RExecSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RLoginSchemeHandler;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;
import com.sshtools.terminal.schemes.socket.SocketSchemeHandler;
import com.sshtools.terminal.schemes.telnet.TelnetSchemeHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared set-up of the example programs.
 */
public class ExampleUtils {

	private static final Logger LOG = LoggerFactory.getLogger(ExampleUtils.class);

	/**
	 * Register as many scheme handlers as you like to handle the URI schemes
	 * the examples may connect to.
	 */
	public static void init() {
		init(true);
	}

	/**
	 * @param localShell whether the native scheme, which starts processes on
	 *            this machine, is offered
	 */
	public static void init(boolean localShell) {
		ConnectionManager.getInstance().registerSchemeHandler(
				new SocketSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new TelnetSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RLoginSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RExecSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(
				new RCommandSchemeHandler());
		if (localShell)
			ConnectionManager.getInstance().registerSchemeHandler(
					new NativeSchemeHandler());


		/*
		 * Try using the Maverick SSH implementations first. If this fails
		 * then fall back to the SSHAPI based SshSchemeHandler
		 */
		try {
			Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.maverickssh.MaverickSshSchemeHandler");
			ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
			Class<?> msshpk = Class.forName("com.sshtools.terminal.schemes.maverickssh.MaverickSshPkSchemeHandler");
			ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) msshpk.newInstance());

		} catch (Throwable t) {
			LOG.info("Maverick not available, trying SSHAPI.");
			try {
				Class<?> mssh = Class.forName("com.sshtools.terminal.schemes.ssh.SshSchemeHandler");
				ConnectionManager.getInstance().registerSchemeHandler((SchemeHandler) mssh.newInstance());
			} catch (Throwable t2) {
				LOG.info("Neither Maverick or SSHAPI found, no SSH support avaialable.");
			}
		}
	}
}
