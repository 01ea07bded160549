package com.sshtools.terminal.schemes;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.schemes.bsd.RCommandSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RExecSchemeHandler;
import com.sshtools.terminal.schemes.bsd.RLoginSchemeHandler;
import com.sshtools.terminal.schemes.socket.SocketSchemeHandler;
import com.sshtools.terminal.schemes.telnet.TelnetSchemeHandler;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each transport against a peer on 127.0.0.1 that answers a request with a
 * reply and keeps all it received. (rlogin and rsh bind privileged ports: run
 * as root.)
 */
class NetTransportsTest {
	static final int IAC = 255, SB = 250, SE = 240, WILL = 251, DO = 253, TTYPE = 24, NAWS = 31, ECHO = 1;
	static final String USER = System.getProperty("user.name");
	static {
		for (var h : new com.sshtools.profile.SchemeHandler[] { new TelnetSchemeHandler(), new SocketSchemeHandler(),
				new RExecSchemeHandler(), new RCommandSchemeHandler(), new RLoginSchemeHandler() })
			ConnectionManager.getInstance().registerSchemeHandler(h);
	}

	ServerSocket server;
	Socket peer;
	final ByteArrayOutputStream seen = new ByteArrayOutputStream();
	final TerminalEmulation terminal = new TerminalEmulation("vt320");
	TerminalProtocolTranport transport;

	@AfterEach
	void close() throws Exception {
		transport.disconnect();
		server.close();
		if (peer != null)
			peer.close();
	}

	static String c(int... b) {
		return new String(b, 0, b.length);
	}

	String seen() {
		synchronized (seen) {
			return new String(seen.toByteArray(), 0);
		}
	}

	/** Starts the peer, then connects as the examples do. */
	boolean connect(String uri, String request, String reply) throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		var thread = new Thread(() -> {
			try {
				peer = server.accept();
				boolean replied = false;
				for (int b; (b = peer.getInputStream().read()) != -1;) {
					synchronized (seen) {
						seen.write(b);
					}
					if (!replied && seen().contains(request)) {
						peer.getOutputStream().write(reply.getBytes("ISO-8859-1"));
						replied = true;
					}
				}
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		var profile = new ResourceProfile<TerminalProtocolTranport>(new URI(uri.replace("PORT", "" + server.getLocalPort())));
		transport = profile.createProfileTransport();
		transport.init(terminal);
		return transport.connect(profile, null);
	}

	void expect(String s) throws Exception {
		for (int i = 0; i < 500 && !seen().contains(s); i++)
			Thread.sleep(10);
		assertTrue(seen().contains(s), () -> "Expected " + s.chars().boxed().toList() + " in " + seen().chars().boxed().toList());
	}

	String read(int n) throws Exception {
		return new String(transport.getInputStream().readNBytes(n), "ISO-8859-1");
	}

	@Test
	void telnetNegotiatesTypeEchoAndWindowSize() throws Exception {
		assertTrue(connect("telnet://127.0.0.1:PORT", c(IAC, WILL, NAWS),
				c(IAC, DO, NAWS, IAC, DO, TTYPE, IAC, SB, TTYPE, 1, IAC, SE, IAC, WILL, ECHO) + "login: "));
		assertEquals("login: ", read(7));
		expect(c(IAC, SB, NAWS, 0, 80, 0, 24, IAC, SE));
		expect(c(IAC, SB, TTYPE, 0) + "vt320" + c(IAC, SE));
		expect(c(IAC, DO, ECHO));
		assertFalse(terminal.isLocalEcho());
		transport.setScreenSize(100, 40);
		expect(c(IAC, SB, NAWS, 0, 100, 0, 40, IAC, SE));
	}

	@Test
	void socketIsARawStream() throws Exception {
		assertTrue(connect("socket://127.0.0.1:PORT", "ping\n", "pong\r\n"));
		transport.getOutputStream().write("ping\n".getBytes());
		assertEquals("pong\r\n", read(6));
		assertTrue(terminal.isLocalEcho());
		assertEquals(Terminal.EOL_LF, terminal.getOutputEOL());
	}

	@Test
	void rexecSendsUserPasswordAndCommand() throws Exception {
		assertTrue(connect("rexec://joe:pw@127.0.0.1:PORT/ls -l",
				"\0joe\0pw\0ls -l\0", "\0total 0\n"));
		assertEquals("total 0\n", read(8));
	}

	@Test
	void rshSendsUsersAndCommandFromAPrivilegedPort() throws Exception {
		assertTrue(connect("rsh://joe@127.0.0.1:PORT/uptime",
				"\0" + USER + "\0joe\0uptime\0", "\0up\n"));
		assertEquals("up\n", read(3));
		assertTrue(peer.getPort() < 1024);
	}

	@Test
	void rloginSendsUsersTypeAndWindowSizeWhenAsked() throws Exception {
		assertTrue(connect("rlogin://joe@127.0.0.1:PORT",
				"\0" + USER + "\0joe\0vt320\0", "\0Password: "));
		transport.getOutputStream().write("pw\r".getBytes());
		expect("vt320\0pw\r");
		peer.sendUrgentData(0x80);
		peer.sendUrgentData(0x80);
		peer.getOutputStream().write("$ ".getBytes());
		assertEquals("Password: $ ", read(12));
		expect(c(255, 255, 's', 's', 0, 24, 0, 80, 0, 0, 0, 0));
	}

	@Test
	void refusedAndRejected() throws Exception {
		assertThrows(AuthenticationException.class, () -> connect("rexec://joe:bad@127.0.0.1:PORT/ls",
				"\0joe\0bad\0ls\0", "\1Login incorrect\n"));
		var port = server.getLocalPort();
		server.close();
		var profile = new ResourceProfile<TerminalProtocolTranport>(new URI("telnet://127.0.0.1:" + port));
		var telnet = profile.createProfileTransport();
		telnet.init(terminal);
		assertThrows(ProfileException.class, () -> telnet.connect(profile, null));
	}
}
