/*
 * Starts the JavaFX example on a new stage with a `native:` URI and waits until it reports
 * connected. It then fires typed-key events on the terminal canvas and polls the viewport text and
 * the stage title for the results. The display is torn down in `finally` whether or not the checks
 * pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sshtools.terminal.vt.javafx.JavaFXVirtualTerminal;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The JavaFX example's session: keys typed on the panel reach a native shell, its output shows
 * on the panel's viewport and its window title on the stage. Needs a DISPLAY (e.g. Xvfb).
 */
public class JavaFXExampleTest {

	@Test
	void typedKeysReachANativeShell() throws Exception {
		// With no display server the test is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "No DISPLAY");
		ExampleUtils.init();
		var started = new CompletableFuture<JavaFXVirtualTerminal>();
		// A one-element array lets the start lambda assign the stage and the test read it
		// afterwards.
		var stage = new Stage[1];
		Runnable start = () -> {
			try {
				started.complete(JavaFXExample.start(stage[0] = new Stage(), new String[] { "native:" }));
			} catch (Throwable t) {
				started.completeExceptionally(t);
			}
		};
		try {
			// `Platform.startup` throws `IllegalStateException` when the FX toolkit is already
			// running in this JVM, so in that case `start` is queued with `runLater` instead.
			Platform.startup(start);
		} catch (IllegalStateException alreadyStarted) {
			Platform.runLater(start);
		}
		// An exception thrown by `JavaFXExample.start` resurfaces here wrapped in an
		// `ExecutionException`.
		var vt = started.get(30, TimeUnit.SECONDS);
		try {
			// Polls for at most 300 × 100 ms = 30 s and does not fail by itself; the screen
			// assertion reports a connection that never came.
			for (int i = 0; i < 300 && !vt.isConnected(); i++)
				Thread.sleep(100);
			var control = (Parent) vt.getDisplay().getControl();
			Platform.runLater(() -> {
				var target = control.lookup("#terminal-canvas");
				// The shell expands `$((6*7))` to 42, and printf emits an OSC 2 sequence that sets
				// the window title to t42.
				for (var c : "echo $((6*7)); printf '\\033]2;t42\\007'".toCharArray())
					Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
							false, false, false, false));
				Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, "", KeyCode.ENTER,
						false, false, false, false));
			});
			var found = false;
			for (int i = 0; i < 300 && !found; i++) {
				Thread.sleep(100);
				// The newlines on both sides require 42 alone on a row, so the echoed command line
				// cannot match.
				found = screen(vt).contains("\n42\n");
			}
			assertTrue(found, screen(vt));
			for (int i = 0; i < 50 && !"t42".equals(stage[0].getTitle()); i++)
				Thread.sleep(100);
			assertEquals("t42", stage[0].getTitle());
		} finally {
			vt.disconnect(true, null);
		}
	}

	/**
	 * The leading newline lets a match on the first row still see a newline before it; null cells
	 * become spaces and each row is stripped.
	 */
	static String screen(JavaFXVirtualTerminal vt) {
		var viewport = vt.getDisplay().getViewport();
		var b = new StringBuilder("\n");
		synchronized (viewport.getBufferLock()) {
			var page = viewport.getPage();
			for (int r = page.windowBase(); r < page.windowBase() + viewport.getRows(); r++)
				b.append(page.data().get(r).getCharacters().toString().replace('\0', ' ').strip()).append('\n');
		}
		return b.toString();
	}
}
