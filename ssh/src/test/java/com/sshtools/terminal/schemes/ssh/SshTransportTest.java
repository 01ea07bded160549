package com.sshtools.terminal.schemes.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SSHAPI "ssh" scheme against an SSH server on 127.0.0.1 whose shell is
 * /bin/sh.
 */
class SshTransportTest {
	static SshServer sshd;

	final TerminalEmulation<?> terminal = new TerminalEmulation<>("vt320");
	final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
		sshd.start();
		ConnectionManager.getInstance().registerSchemeHandler(new SshSchemeHandler());
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop(true);
	}

	SshTerminalProtocolTransport connect(String typed, boolean expected) throws Exception {
		terminal.setRecordPrintableOnly(true);
		terminal.startRecording(screen);
		terminal.keyPressed(new VDUInputEvent(null, typed, 0), false);
		var profile = new ResourceProfile<SshTerminalProtocolTransport>(new URI("ssh://bob@127.0.0.1:" + sshd.getPort()));
		var t = profile.createProfileTransport();
		t.hostKeyVerification = key -> 0;
		t.init(terminal);
		assertEquals(expected, t.connect(profile, null));
		assertTrue(screen.toString().contains("SSH-2.0-"));
		assertTrue(screen.toString().contains("Password: "));
		return t;
	}

	@Test
	void passwordAskedReachesShell() throws Exception {
		var t = connect("secret\r", true);
		new IOStreamConnector(t.getInputStream(), terminal.getTerminalOutputStream());
		t.getOutputStream().write("echo hi$((6*7))\n".getBytes());
		t.getOutputStream().flush();
		for (int i = 0; i < 500 && !screen.toString().contains("hi42"); i++)
			Thread.sleep(10);
		assertTrue(screen.toString().contains("hi42"), screen::toString);
		t.disconnect();
		assertFalse(t.isConnected());
	}

	@Test
	void remoteExitThenDisconnectClosesTheClient() throws Exception {
		var t = connect("secret\r", true);
		var client = (net.sf.sshapi.SshClient) t.getProvider();
		t.getOutputStream().write("exit\n".getBytes());
		t.getOutputStream().flush();
		for (int i = 0; i < 500 && t.isConnected(); i++)
			Thread.sleep(10);
		t.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	void wrongPasswordRefused() throws Exception {
		assertFalse(connect("wrong\r", false).isConnected());
	}

	@Test
	void unknownHostAddedChangedKeyRefused() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		var profile = new ResourceProfile<SshTerminalProtocolTransport>(new URI("ssh://bob:secret@127.0.0.1:" + sshd.getPort()));
		var t = profile.createProfileTransport();
		t.init(terminal);
		assertTrue(t.connect(profile, null));
		t.disconnect();
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		var e = assertThrows(ProfileException.class, () -> t.connect(profile, null));
		assertTrue(e.getMessage().contains("HostKey has been changed"), e::getMessage);
	}
}
