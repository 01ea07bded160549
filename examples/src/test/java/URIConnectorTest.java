/*
 * Runs `URIConnector` against a native shell inside a bare `TerminalEmulation`, typing its prompt
 * answers and shell commands as VDU key events. The callback either reports the failure or
 * receives the transport, which `runEchoHello` joins to the emulation before checking that typed
 * commands show on the page. The cases are: a URI given as an argument, answers typed before the
 * connector starts, and a record path that is refused.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUInput;
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class URIConnectorTest {

	@Test
	void nativeShellRunsTypedCommandOnScreen() throws Throwable {
		ExampleUtils.init();
		var emulation = new TerminalEmulation<>("vt320");
		runEchoHello(new String[] { "native:" }, emulation);
	}

	@Test
	void recordingOfAnEarlierConnectionEndsWhenNoneIsAskedFor() throws Throwable {
		ExampleUtils.init();
		var emulation = new TerminalEmulation<>("vt320");
		/* As an earlier connection's prompt started it */
		var earlier = new ByteArrayOutputStream();
		emulation.startRecording(earlier);
		var keys = emulation.getInputEvents().get();
		// Answers queued before the connector starts: URI `native:`, default term type, and no
		// recording.
		type(keys, "native:");
		type(keys, "");
		type(keys, "");
		runEchoHello(null, emulation);
		// hello did reach the screen, so its absence shows the earlier recording no longer
		// captures this connection.
		assertFalse(earlier.toString().contains("hello"));
	}

	@Test
	void recordFileOutsideTheWorkingDirectoryIsRefused() throws Throwable {
		ExampleUtils.init();
		var emulation = new TerminalEmulation<>("vt320");
		var keys = emulation.getInputEvents().get();
		type(keys, "native:");
		type(keys, "");
		// `..` resolves outside the working directory, which the connector must refuse before any
		// file is created.
		type(keys, "../outside.txt");
		var failed = new CompletableFuture<Throwable>();
		new URIConnector(null, emulation, new URIConnector.Callback() {
			@Override
			public void connectionFailed(Throwable error) {
				failed.complete(error);
			}

			@Override
			public void connect(TerminalProtocolTranport transport) throws IOException {
				transport.disconnect();
				failed.complete(null);
			}
		}).start();
		var outside = new File("../outside.txt");
		try {
			assertTrue(failed.get(20, TimeUnit.SECONDS) instanceof IOException);
			assertFalse(outside.exists());
		} finally {
			outside.delete();
		}
	}

	/**
	 * With null args the connector reads its answers from keys the caller has already typed.
	 */
	private static void runEchoHello(String[] args, TerminalEmulation<?> emulation) throws Throwable {
		var connected = new CompletableFuture<TerminalProtocolTranport>();
		// Counted down when `rx` closes, which happens once the shell's output ends.
		var ended = new CountDownLatch(1);
		var rx = new IOStreamConnector();
		var tx = new IOStreamConnector();
		/* Joined as the sessions join them */
		new URIConnector(args, emulation, new URIConnector.Callback() {
			@Override
			public void connectionFailed(Throwable error) {
				connected.completeExceptionally(error);
			}

			@Override
			public void connect(TerminalProtocolTranport transport) {
				rx.addListener(new IOStreamConnector.IOStreamConnectorListener() {
					@Override
					public void connectorClosed(IOStreamConnector connector) {
						ended.countDown();
					}

					@Override
					public void dataTransfered(byte[] data, int len) {
					}
				});
				// `rx` carries shell output into the emulation, and `tx` carries the emulation's
				// key bytes to the shell.
				rx.connect(transport.getInputStream(), emulation.getTerminalOutputStream());
				tx.connect(emulation.getTerminalInputStream(), transport.getOutputStream());
				connected.complete(transport);
			}
		}).start();
		var transport = connected.get(20, TimeUnit.SECONDS);
		try {
			// The preemptive timeout interrupts the polling loop and the latch wait if the shell
			// never answers.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				var keys = emulation.getInputEvents().get();
				type(keys, "echo hello");
				// hello must stand alone on a line, so the echoed `echo hello` line alone does not
				// match.
				while (!screen(emulation).contains("\nhello\n"))
					Thread.sleep(50);
				/* Closing the shell ends the transport's input */
				type(keys, "exit");
				ended.await();
			});
		} finally {
			// The connectors are closed before the transport they read from and write to.
			tx.close();
			rx.close();
			transport.disconnect();
		}
	}

	private static void type(VDUInput keys, String text) {
		// Sends the text as typed characters, then ENTER as a key, as a typed line would arrive.
		keys.keyPressed(new VDUInputEvent(null, text, 0), false);
		keys.keyPressed(new VDUInputEvent(VDUKeyEvent.ENTER, null, 0), false);
	}

	private static String screen(TerminalEmulation<?> emulation) {
		// The buffer lock keeps the page from changing while rows up to the data limit are copied,
		// trailing spaces stripped.
		synchronized (emulation.getBufferLock()) {
			var data = emulation.getPage().data();
			var text = new StringBuilder();
			for (var i = 0; i < data.getLimit(); i++)
				text.append(data.get(i).asString().stripTrailing()).append('\n');
			return text.toString();
		}
	}
}
