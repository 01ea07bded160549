/*
 * Drives a JavaFX terminal panel over a DECEmulator on a live toolkit, firing synthetic key,
 * scroll and mouse events at its canvas and checking the bytes sent to the host, the scroll
 * position, the selection and painted pixels. Every UI step goes through fx, which runs it on the
 * FX thread and waits for the result, and sent then drains what the panel has queued for the host.
 * All tests are skipped when no DISPLAY is set.
 */
package com.sshtools.terminal.vt.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sshtools.terminal.emulation.emulator.DECEmulator;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The panel's own input rules, on a real JavaFX toolkit (needs a DISPLAY, e.g. Xvfb). */
public class JavaFXTerminalPanelTest {

	/**
	 * startup throws IllegalStateException when the toolkit is already running, which counts as
	 * success; implicit exit is turned off so that closing a stage does not stop the platform
	 * between tests.
	 */
	@BeforeAll
	static void toolkit() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "No DISPLAY");
		var up = new CompletableFuture<Void>();
		try {
			Platform.startup(() -> up.complete(null));
		} catch (IllegalStateException alreadyStarted) {
			up.complete(null);
		}
		up.get(30, TimeUnit.SECONDS);
		Platform.setImplicitExit(false);
	}

	/**
	 * Anything thrown on the FX thread completes the future exceptionally, so get rethrows it
	 * wrapped in an ExecutionException; the 30 second limit stops a stuck FX thread from hanging
	 * the run.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		var f = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				f.complete(c.call());
			} catch (Throwable t) {
				f.completeExceptionally(t);
			}
		});
		return f.get(30, TimeUnit.SECONDS);
	}

	final DECEmulator<JavaFXTerminalPanel> emu = new DECEmulator<>();
	JavaFXTerminalPanel panel;
	Canvas canvas;

	/**
	 * Creating the scroll bar with the panel registers it there, and the canvas is found by its id
	 * inside the built control.
	 */
	void show() throws Exception {
		fx(() -> {
			panel = new JavaFXTerminalPanel.Builder().withBuffer(emu).build();
			new JavaFXScrollBar(panel);
			var stage = new Stage();
			stage.setScene(new Scene(panel.getControl(), 500, 300));
			stage.show();
			canvas = (Canvas) panel.getControl().lookup("#terminal-canvas");
			return null;
		});
	}

	/**
	 * The 100 ms pause gives the panel time to deliver its output, then only bytes already
	 * available are read, so the call never blocks.
	 */
	String sent() throws Exception {
		Thread.sleep(100);
		var in = emu.getTerminalInputStream();
		return new String(in.readNBytes(in.available()), "UTF-8");
	}

	/**
	 * With no typed text a KEY_PRESSED with the given code is fired, otherwise a KEY_TYPED
	 * carrying the text.
	 */
	void key(String typed, KeyCode code, boolean ctrl) throws Exception {
		fx(() -> {
			Event.fireEvent(canvas, typed == null ? new KeyEvent(KeyEvent.KEY_PRESSED, KeyEvent.CHAR_UNDEFINED, "", code, false, ctrl, false, false)
					: new KeyEvent(KeyEvent.KEY_TYPED, typed, "", KeyCode.UNDEFINED, false, ctrl, false, false));
			return null;
		});
	}

	/**
	 * Canvas-local coordinates are converted to scene coordinates before the MouseEvent is built.
	 */
	void mouse(javafx.event.EventType<MouseEvent> type, double x, double y) throws Exception {
		fx(() -> {
			var s = canvas.localToScene(x, y);
			Event.fireEvent(canvas, new MouseEvent(type, s.getX(), s.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, false, false, false, null));
			return null;
		});
	}

	/**
	 * Typed CR and TAB send nothing, while the same keys as presses send them; UP gives ESC [ A, a
	 * pressed A adds nothing but typed a sends a, and Ctrl with typed C sends 0x03.
	 */
	@Test
	void typedControlCharactersComeAsKeyPresses() throws Exception {
		show();
		key("\r", null, false);
		key("\t", null, false);
		assertEquals("", sent());
		key(null, KeyCode.ENTER, false);
		key(null, KeyCode.TAB, false);
		key(null, KeyCode.UP, false);
		key(null, KeyCode.A, false);
		key("a", null, false);
		key("C", null, true);
		assertEquals("\r\t\033[Aa\003", sent());
	}

	/**
	 * After 100 lines a wheel delta of 40 moves the window base back 18 lines; once the host
	 * enables mouse reporting with ESC [ ? 1000 h, the wheel no longer scrolls and a report
	 * starting ESC [ M ` is sent instead, ` being the xterm wheel-up code.
	 */
	@Test
	void wheelScrollsBackUnlessTheHostAsksForTheMouse() throws Exception {
		show();
		for (int i = 0; i < 100; i++)
			emu.writeString("line " + i + "\r\n");
		int bottom = emu.getPage().windowBase();
		Runnable wheelUp = () -> Event.fireEvent(canvas, new ScrollEvent(ScrollEvent.SCROLL, 10, 10, 10, 10, false, false,
				false, false, false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0,
				ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
		fx(() -> { wheelUp.run(); return null; });
		assertEquals(bottom - 18, emu.getPage().windowBase());

		emu.writeString("\033[?1000h");
		fx(() -> { wheelUp.run(); return null; });
		assertEquals(bottom - 18, emu.getPage().windowBase());
		assertTrue(sent().startsWith("\033[M`"));
	}

	/**
	 * Pressing in the first cell and releasing just past five cell widths must select exactly the
	 * first five characters.
	 */
	@Test
	void dragSelectsTheCellsUnderThePointer() throws Exception {
		show();
		emu.writeString("hello world");
		int cw = panel.getCharacterWidth(), ch = panel.getCharacterHeight();
		mouse(MouseEvent.MOUSE_PRESSED, 1, ch / 2);
		mouse(MouseEvent.MOUSE_DRAGGED, 5 * cw + 1, ch / 2);
		mouse(MouseEvent.MOUSE_RELEASED, 5 * cw + 1, ch / 2);
		assertEquals("hello", fx(() -> emu.getSelection()));
	}

	@Test
	void maxStringPaintDrawsEachRunInItsOwnCells() throws Exception {
		// The flag is static, so finally resets it to keep the other tests on normal painting.
		JavaFXTerminalPanel.PAINT_MAX_STRING_LENGTH = true;
		try {
			show();
			emu.writeString("X\033[31mY");
			// The pause lets the panel paint before the snapshot is taken.
			Thread.sleep(300);
			int cw = panel.getCharacterWidth(), ch = panel.getCharacterHeight();
			var img = fx(() -> {
				var p = new SnapshotParameters();
				p.setFill(Color.TRANSPARENT);
				return canvas.snapshot(p, null);
			});
			int red = 0;
			for (int px = cw; px < 2 * cw; px++)
				for (int py = 0; py < ch; py++) {
					int argb = img.getPixelReader().getArgb(px, py);
					// A pixel counts as red when its alpha is above 200 and its green is below 64;
					// the red and blue channels are not checked.
					red += argb >>> 24 > 200 && (argb >> 8 & 0xff) < 64 ? 1 : 0;
				}
			assertTrue(red > 0, "no red Y in column 1");
		} finally {
			JavaFXTerminalPanel.PAINT_MAX_STRING_LENGTH = false;
		}
	}

	@Test
	void fontComesAtTheAskedSize() throws Exception {
		assertEquals(20, fx(() -> new JavaFXUIToolkit().getFont("Monospaced", 20).getSize()));
	}

	/**
	 * A runnable that throws is run by one FX round trip, then a second queue and round trip must
	 * not run it again, leaving the count at one.
	 */
	@Test
	void aThrowingRunnableIsNotRunAgainNextPass() throws Exception {
		var runs = new AtomicInteger();
		JavaFXThread.get().queue(() -> {
			runs.incrementAndGet();
			throw new IllegalStateException("thrown on purpose");
		});
		fx(() -> null);
		JavaFXThread.get().queue(() -> {});
		fx(() -> null);
		assertEquals(1, runs.get());
	}
}
