package com.sshtools.terminal.schemes.maverickssh;

import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.maverick.ssh.SshException;
import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH schemes and Command against an SSH server on 127.0.0.1 whose shell
 * is /bin/sh.
 */
class MaverickSshTest {
	static SshServer sshd;
	@TempDir
	static Path dir;
	static Path keyFile;

	final TerminalEmulation<?> terminal = new TerminalEmulation<>("vt320");
	final ByteArrayOutputStream screen = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		var key = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		var pub = new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey();
		keyFile = dir.resolve("id_ecdsa");
		key.writePrivateKey(keyFile.toString(), "pass".getBytes());
		// Host keys are checked against this home's known hosts file.
		System.setProperty("user.home", dir.toString());
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
		sshd.setPublickeyAuthenticator((user, k, session) -> KeyUtils.compareKeys(k, pub));
		sshd.setShellFactory(InteractiveProcessShellFactory.INSTANCE);
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.start();
		ConnectionManager.getInstance().registerSchemeHandler(new MaverickSshSchemeHandler());
		ConnectionManager.getInstance().registerSchemeHandler(new MaverickSshPkSchemeHandler());
	}

	@AfterAll
	static void stop() throws Exception {
		sshd.stop(true);
	}

	/** Types the answers to the transport's prompts, then connects as the examples do. */
	TerminalProtocolTranport connect(String uri, String typed, boolean expected) throws Exception {
		terminal.setRecordPrintableOnly(true);
		terminal.startRecording(screen);
		terminal.keyPressed(new VDUInputEvent(null, typed, 0), false);
		var profile = new ResourceProfile<TerminalProtocolTranport>(new URI(uri.replace("PORT", "" + sshd.getPort())));
		var t = profile.createProfileTransport();
		t.init(terminal);
		assertEquals(expected, t.connect(profile, null));
		return t;
	}

	void runInShell(TerminalProtocolTranport t) throws Exception {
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
	void passwordAsked() throws Exception {
		var t = connect("ssh://bob@127.0.0.1:PORT", "secret\r", true);
		assertTrue(screen.toString().contains("SSH-2.0-"));
		assertTrue(screen.toString().contains("Password: "));
		runInShell(t);
	}

	@Test
	void publicKeyFileAndPassphrase() throws Exception {
		var t = connect("sshpk://bob@127.0.0.1:PORT", keyFile + "\rpass\r", true);
		assertTrue(screen.toString().contains("Passphrase for private key: "));
		runInShell(t);
	}

	@Test
	void wrongPasswordMissingKeyAndWrongPassphrase() throws Exception {
		connect("ssh://bob:wrong@127.0.0.1:PORT", "", false);
		assertThrows(ProfileException.class, () -> connect("sshpk://bob@127.0.0.1:PORT", dir.resolve("none") + "\r", true));
		assertThrows(ProfileException.class, () -> connect("sshpk://bob@127.0.0.1:PORT", keyFile + "\rwrong\r", true));
	}

	String command() throws Exception {
		var out = new ByteArrayOutputStream();
		var was = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Command.main(new String[] { "127.0.0.1", "" + sshd.getPort(), "bob", "secret", "echo hi" });
		} finally {
			System.setOut(was);
		}
		return out.toString().trim();
	}

	@Test
	void commandPrintsOutput() throws Exception {
		assertEquals("hi", command());
	}

	@Test
	void changedHostKeyRefused() throws Exception {
		command();
		var keys = sshd.getKeyPairProvider();
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		try {
			assertThrows(SshException.class, this::command);
			var e = assertThrows(ProfileException.class, () -> connect("ssh://bob:secret@127.0.0.1:PORT", "", true));
			assertTrue(e.getMessage().contains("HostKey has been changed"), e::getMessage);
		} finally {
			sshd.setKeyPairProvider(keys);
		}
	}
}
