/*
 * Drives the emulator as a display would, through recording proxies that answer a few getters, and
 * checks what reaches the host and the listeners. Key and mouse events turn into bytes that are
 * read back from the terminal input stream, and mouse calls return whether a reporting mode took
 * them. When no mode takes them, the caller does the selecting itself. Window base tests follow
 * output into the scrollback and back. Window operations become window manager calls, recorded in
 * order, and image and soft font sequences are checked by where they leave the cursor and cells.
 */
package com.sshtools.terminal.emulation;

import static com.sshtools.terminal.emulation.EmulatorTest.sent;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.images.AbstractImageSupport;
import com.sshtools.terminal.emulation.images.ImageType;
import com.sshtools.terminal.emulation.images.TransmissionMedia;
import com.sshtools.terminal.emulation.util.Cell;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The display side: keys and mouse from a display, selection, window base and window operations.
 */
public class DisplayTest {
	/**
	 * Every proxied call, as its method name plus its arguments, in order; attach clears it so
	 * tests see only calls made after the display is set.
	 */
	final List<String> calls = new ArrayList<>();

	/* A stand-in for a toolkit object: records calls, answers from the map */
	<T> T proxy(Class<T> type, Map<String, Object> answers) {
		// Answers come from the map by method name first; otherwise a default interface method
		// runs its own body, boolean and int methods give false and 0, and all others give null.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
			if (answers.containsKey(m.getName()))
				return answers.get(m.getName());
			if (m.isDefault())
				return InvocationHandler.invokeDefault(p, m, a);
			return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
		}));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	<E extends DECEmulator> E attach(E e) {
		// The window manager reports an 80x24 text size, which is what the size request in
		// testWindowOperationsBellAndTitle answers with.
		var wm = proxy(WindowManager.class, Map.of("getTextSize", new int[] { 80, 24 }));
		var audio = proxy(AudioSystem.class, Map.of());
		// The viewport is the emulator itself and cells are 8 by 16 pixels, so the mouse pixel
		// arguments below are the column times 8 and the row times 16, for example column 6 at x
		// 48.
		e.setDisplay(proxy(VDUDisplay.class, Map.of("getWindowManager", wm, "getAudio", audio, "getViewport", e,
				"getCharacterWidth", 8, "getCharacterHeight", 16)));
		calls.clear();
		return e;
	}

	/**
	 * Sends one key press; a null key means plain typed text, and null chars means the key alone.
	 */
	static void key(DECEmulator<?> e, VDUKeyEvent key, String chars, int mods) {
		e.keyPressed(new VDUInputEvent(key, chars, mods), false);
	}

	@Test
	void testKeysAndMouseDrag() throws Exception {
		var e = attach(new DECEmulator<>());
		var in = e.getTerminalInputStream();
		key(e, null, "ls", 0);
		key(e, VDUKeyEvent.ENTER, null, 0);
		key(e, null, "\003", 4);
		key(e, null, "b", 2);
		key(e, VDUKeyEvent.UP, null, 0);
		key(e, VDUKeyEvent.F5, null, 0);
		key(e, VDUKeyEvent.DELETE, null, 4);
		key(e, VDUKeyEvent.BACK_SPACE, null, 0);
		key(e, VDUKeyEvent.TAB, null, 1);
		// Enter sends CR, Backspace sends DEL (127), and text typed with mods 2 gets an ESC
		// prefix. With mods, special keys carry an xterm modifier parameter one above the mods
		// value, so DELETE with 4 gives \033[3;5~, and TAB with 1 becomes back-tab \033[Z.
		assertEquals("ls\r\003\033b\033[A\033[15~\033[3;5~\177\033[Z", sent(in));

		/* A drag as the panels do it when the emulator does not take the mouse */
		var sel = new ArrayList<Cell>();
		e.addTerminalBufferListener(new ViewportListener() {
			@Override
			public void selectionChanged(Cell start, Cell end, Cell point, ViewportEvent event) {
				sel.add(end);
			}
		});
		e.writeString("hello world\r\nsecond line");
		// With no mouse mode set the press is not reported and returns false, so the test does the
		// selecting itself with select and extendSelection.
		assertFalse(e.mousePressed(6, 0, 48, 0, 16));
		e.select(new Cell(6, 0));
		assertFalse(e.mouseMoved(3, 1, 24, 16, 16));
		e.extendSelection(3, 1, true);
		assertFalse(e.mouseReleased(3, 1, 24, 16, 16));
		// The selection runs from the anchor cell to just before the end cell: row 0 from column 6
		// gives "world", and row 1 up to column 3 gives "sec".
		assertEquals("world\nsec", e.getSelection());
		assertEquals(new Cell(3, 1), sel.get(sel.size() - 1));
		// Column 8 of "second line" is the 'i', and the word around it is "line".
		e.selectWord(8, 1);
		assertEquals("line", e.getSelection());
		e.setVerticalSelection(true);
		e.select(new Cell(1, 0));
		e.extendSelection(4, 1, true);
		// In vertical mode the same end rule applies to each row, taking columns 1 to 3 of both:
		// "ell" and "eco".
		assertEquals("ell\neco", e.getSelection());
		assertEquals("", sent(in));
	}

	@Test
	void testApplicationCursorAndKeypad() throws Exception {
		var e = attach(new DECEmulator<>());
		var in = e.getTerminalInputStream();
		// \033[?1h puts the cursor keys into application mode, and \033= does the same for the
		// keypad.
		e.writeString("\033[?1h\033=");
		key(e, VDUKeyEvent.UP, null, 0);
		key(e, VDUKeyEvent.HOME, null, 0);
		key(e, VDUKeyEvent.LEFT, null, 1);
		key(e, VDUKeyEvent.NUMPAD_5, null, 0);
		/* The press's character, typed after it, is not sent again */
		key(e, null, "5", 0);
		key(e, VDUKeyEvent.NUMPAD_ENTER, null, 0);
		// In application mode the arrows and Home use the \033O form, a shifted arrow still uses
		// the CSI form with its modifier, and keypad 5 and keypad Enter send \033Ou and \033OM.
		assertEquals("\033OA\033OH\033[1;2D\033Ou\033OM", sent(in));
		e.writeString("\033[?1l\033>");
		key(e, VDUKeyEvent.UP, null, 0);
		key(e, VDUKeyEvent.NUMPAD_5, null, 0);
		key(e, VDUKeyEvent.NUMPAD_5, "5", 0);
		key(e, VDUKeyEvent.F1, null, 0);
		// After both modes are reset, UP goes back to \033[A. A keypad key without characters
		// sends nothing, and with "5" it sends just that character, while F1 sends \033OP.
		assertEquals("\033[A5\033OP", sent(in));
	}

	@Test
	void testMouseReporting() throws Exception {
		var e = attach(new DECEmulator<>());
		var in = e.getTerminalInputStream();
		// No reporting mode is set yet, so presses return false and send nothing.
		assertFalse(e.mousePressed(2, 3, 16, 48, 16));
		assertFalse(e.mousePressed(2, 3, 16, 48, 128));
		assertEquals("", sent(in));
		// \033[?1000h turns on press and release reporting in the byte form.
		e.writeString("\033[?1000h");
		assertTrue(e.mousePressed(2, 3, 16, 48, 16 | 4));
		assertTrue(e.mouseReleased(2, 3, 16, 48, 16));
		assertTrue(e.mousePressed(2, 3, 16, 48, 128));
		assertFalse(e.mouseMoved(2, 3, 16, 48, 0));
		// Each byte is its value plus 32 and coordinates count from 1, so column 2 becomes '#'
		// (35) and row 3 becomes '$' (36). The release reports code 3 ('#'), mods 128 gives code
		// 64 ('`'), and motion is not reported in this mode.
		assertEquals("\033[M0#$\033[M##$\033[M`#$", sent(in));
		/* Past column 94 each coordinate is still one byte */
		assertTrue(e.mousePressed(119, 99, 952, 1584, 16));
		// Column 119 is sent as 119 + 1 + 32 = 152 and row 99 as 132, each as a single byte above
		// 127 rather than a UTF-8 pair.
		assertArrayEquals(new byte[] { 27, '[', 'M', 32, (byte) 152, (byte) 132 }, in.readNBytes(in.available()));
		// 1002 adds motion while a button is held, and 1006 switches to the SGR form
		// \033[<code;column;row, ending in M for a press and m for a release.
		e.writeString("\033[?1002h\033[?1006h");
		assertTrue(e.mousePressed(2, 3, 16, 48, 64));
		assertTrue(e.mouseMoved(4, 3, 32, 48, 64));
		assertTrue(e.mouseReleased(4, 3, 32, 48, 64));
		// The drag reports code 34, which is the press code 2 plus 32 for motion; columns and rows
		// are decimal and count from 1.
		assertEquals("\033[<2;3;4M\033[<34;5;4M\033[<2;5;4m", sent(in));
		e.writeString("\033[?1002l");
		// Resetting 1002 also stops presses being reported, even though 1000 was set earlier and
		// never reset.
		assertFalse(e.mousePressed(2, 3, 16, 48, 16));
		assertEquals("", sent(in));
	}

	@Test
	void testWindowBaseAndScrollback() {
		var e = attach(new DECEmulator<>());
		var bases = new ArrayList<Integer>();
		e.addTerminalBufferListener(new ViewportListener() {
			@Override
			public void windowBaseChanged(int windowBase, ViewportEvent event) {
				bases.add(windowBase);
			}
		});
		// Thirty lines ending in CRLF leave the cursor on a 31st, empty row.
		for (var i = 0; i < 30; i++)
			e.writeString("l" + i + "\r\n");
		/* The values the panels give their scroll bars */
		assertEquals(7, bases.get(bases.size() - 1));
		// With 31 rows and a 24-row screen the window base is 31 - 24 = 7, so the top visible row
		// holds "l7".
		assertEquals(7, e.getPage().windowBase());
		assertEquals(31, e.getPage().data().getLimit());
		assertEquals("l7", e.viewportCopy().getPage().data().get(0).asString().strip());
		e.setWindowBase(2);
		var v = e.viewportCopy();
		// At base 2 the top row is "l2", and the cursor, on buffer row 30, is at display row 30 -
		// 2 = 28 in the copy.
		assertEquals("l2", v.getPage().data().get(0).asString().strip());
		assertEquals(28, v.getPage().cursorY());
		assertEquals(2, bases.get(bases.size() - 1));
		/* Output keeps the window where it is; a key goes back to the bottom */
		e.writeString("more\r\n");
		assertEquals(2, e.getPage().windowBase());
		e.setWindowBase(100);
		// One more line makes 32 rows, so the largest base is 32 - 24 = 8 and the request for 100
		// is clamped to it.
		assertEquals(8, e.getPage().windowBase());
		e.setWindowBase(0);
		key(e, null, "x", 0);
		// The key press moves the window back to the bottom, base 8.
		assertEquals(8, e.getPage().windowBase());
		/* Selection rows in a copy are display rows */
		e.select(new Cell(0, 9));
		// Selection cells use buffer rows: row 9 with base 8 becomes display row 1 in the copy.
		e.extendSelection(2, 9, true);
		assertEquals(new Cell(0, 1), e.viewportCopy().getSelectBegin());
	}

	@Test
	@SuppressWarnings("rawtypes")
	void testWindowOperationsBellAndTitle() throws Exception {
		var e = attach(new TerminalEmulation("xterm"));
		var heard = new ArrayList<String>();
		e.addTerminalEmulationListener(new TerminalEmulationListener() {
			@Override
			public void screenResize(int width, int height, boolean remote) {
				heard.add(width + "x" + height + " " + remote);
			}

			@Override
			public void windowTitleChanged(String newWindowTitle) {
				heard.add(newWindowTitle);
			}
		});
		e.writeString("\033[8;10;40t\033[2t\033[9;1t\033[3;5;6t\033[18t\007\033]2;My title\007");
		// Each \033[...t operation becomes one window manager call, in order. The \033[18t size
		// request reads getTextSize, and BEL calls beep; other getter calls are filtered out of
		// the check.
		assertEquals(List.of("resizeText[10, 40]", "iconify", "maximize[true, true]", "move[5, 6]", "getTextSize",
				"beep"), calls.stream().filter(c -> !c.startsWith("get") || c.equals("getTextSize")).toList());
		// The size report answers with the proxy's 80x24, rows first.
		assertEquals("\033[8;24;80t", sent(e.getTerminalInputStream()));
		assertEquals("My title", e.getWindowTitle());
		e.setScreenSize(40, 10, true);
		// The listener hears no resize from \033[8;10;40t. It hears the title, then the
		// setScreenSize call with its remote flag.
		assertEquals(List.of("My title", "40x10 true"), heard);
		assertArrayEquals(new int[] { 40, 10 }, new int[] { e.getColumns(), e.getRows() });
	}

	@Test
	void testImageAndSoftFontSequences() {
		// Image support that keeps only each image's width and height, without decoding the
		// pixels.
		var images = new AbstractImageSupport<int[]>() {
			@Override
			protected int[] createImage(TransmissionMedia media, ImageType type, int width, int height,
					ByteBuffer data) {
				return new int[] { width, height };
			}

			@Override
			protected int getImageSize(int[] image) {
				return 8;
			}

			@Override
			protected int getImageWidth(int[] image) {
				return image[0];
			}

			@Override
			protected int getImageHeight(int[] image) {
				return image[1];
			}

			@Override
			public int[] loadImage(URL resourcePath) {
				return null;
			}
		};
		// Font manager built over a toolkit proxy that has no mapped answers.
		var fonts = new FontManager.Builder<Object>(proxy(UIToolkit.class, Map.of())).build();
		var e = new DECEmulator<>();
		e.setDisplay(proxy(VDUDisplay.class, Map.of("getImageSupport", images, "getFontManager", fonts, "getViewport",
				e, "getCharacterWidth", 8, "getCharacterHeight", 16)));
		/* A 10x20 pixel RGB image at row 3, column 5, sent in two chunks */
		var png = Base64.getEncoder().encodeToString(new byte[600]);
		// The base64 text is split at 400 characters, a multiple of 4, and carries 10 x 20 x 3 =
		// 600 bytes of RGB data (f=24).
		e.writeString("\033[3;5H\033_Gf=24,s=10,v=20,a=T,m=1;" + png.substring(0, 400) + "\033\\\033_Gm=0;"
				+ png.substring(400) + "\033\\X");
		// The image sits at zero-based row 2, column 4. With 8x16 cells it spans 2 columns and 2
		// rows, so the cursor lands on row 3 at column 6, where "X" is printed, leaving the cursor
		// at column 7.
		var p = e.getPage().placements().intersects(e, 0, 24, Integer.MIN_VALUE, Integer.MAX_VALUE);
		assertEquals(1, p.size());
		assertEquals(List.of(2, 4), List.of(p.get(0).row(), p.get(0).col()));
		assertEquals("X", EmulatorTest.row(e, 3).strip());
		assertEquals(7, e.getPage().cursorX());
		/* DECDLD: a 5x6 glyph for 'A' in the set " @", designated as G0 and printed */
		e.writeString("\033P1;33;1;5;0;2;6;0{ @~~~~~\033\\\033( @AB\033(B");
		// The downloaded 'A' lands in column 7 and resolves to a soft glyph, while 'B', for which
		// no glyph was loaded, keeps its own codepoint.
		var cp = e.getPage().data().get(3).getCodepoint(7);
		assertTrue(fonts.resolve(cp).soft());
		assertEquals('B', e.getPage().data().get(3).getCodepoint(8));
	}
}
