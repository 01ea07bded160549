/*
 * Feeds host output to an xterm or vt320 emulator and checks the resulting cells, attributes,
 * cursor and replies. The static helpers read rows relative to the window base, so row 0 is the
 * top of the visible screen, and sent drains whatever the emulator has queued for the host. Each
 * test covers one group of control functions: cursor motion, wrapping, scroll regions, editing,
 * SGR, the alternate screen, status reports, and a line reader running over the emulator.
 */
package com.sshtools.terminal.emulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.screen.input.ConsoleReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Bytes from the host into the screen: the control functions and what they leave in the buffer.
 */
public class EmulatorTest {

	/* As captured from `ls --color=always -l; printf '\e[1;31mred\e[0m'` on a pty */
	final static String LS = "total 8\r\n-rwxr-xr-x 1 root root    3 2026-01-02 \033[0m\033[01;32ma.txt\033[0m\r\n"
			+ "lrwxrwxrwx 1 root root    5 2026-12-17 \033[01;36mlink\033[0m -> a.txt\r\n"
			+ "drwxr-xr-x 2 root root 4096 2026-01-02 \033[01;34msub\033[0m\r\n\033[1;31mred\033[0m";

	/**
	 * A fresh xterm-type emulator that has already been fed the given string.
	 */
	static DECEmulator<?> emu(String s) {
		var e = new DECEmulator<>("xterm");
		e.writeString(s);
		return e;
	}

	/**
	 * Text of visible row y with trailing blanks removed; y is added to the window base to find
	 * the buffer row.
	 */
	static String row(DECEmulator<?> e, int y) {
		return e.getPage().data().get(e.getPage().windowBase() + y).asString().stripTrailing();
	}

	/**
	 * Raw attribute bits of one visible cell.
	 */
	static int attr(DECEmulator<?> e, int x, int y) {
		return e.getPage().data().get(e.getPage().windowBase() + y).getAttributes().get(x);
	}

	/**
	 * Foreground colour of one cell, decoded from its attribute bits together with its stored RGB
	 * value.
	 */
	static VDUColor fg(DECEmulator<?> e, int x, int y) {
		var l = e.getPage().data().get(e.getPage().windowBase() + y);
		return e.getColors().decodeFG(l.getAttributes().get(x), l.getRGBForeground().get(x));
	}

	/* The bytes for the host so far */
	static String sent(InputStream in) throws IOException {
		// available() counts only what is queued now, so this reads without blocking and returns
		// "" when nothing was sent.
		return new String(in.readNBytes(in.available()), StandardCharsets.UTF_8);
	}

	@Test
	void testFilterAsCommandDoes() throws Exception {
		var emulation = new TerminalEmulation("vt320");
		var out = new ByteArrayOutputStream();
		// Recording printable output only drops the escape sequences and turns each CRLF into one
		// newline, as the expected text shows.
		emulation.setRecordPrintableOnly(true);
		emulation.startRecording(out);
		var b = (LS + "\033[2;1H\033[K").getBytes(StandardCharsets.UTF_8);
		/* Split inside an escape sequence, as a read loop may */
		emulation.writeBytes(b, 0, 60);
		emulation.writeBytes(b, 60, b.length - 60);
		assertEquals("total 8\n-rwxr-xr-x 1 root root    3 2026-01-02 a.txt\n"
				+ "lrwxrwxrwx 1 root root    5 2026-12-17 link -> a.txt\n"
				+ "drwxr-xr-x 2 root root 4096 2026-01-02 sub\nred", out.toString(StandardCharsets.UTF_8));
		// The trailing \033[2;1H\033[K moves to row 1 and erases it. The screen shows this but the
		// recording does not, and the cursor is left on row 1.
		assertEquals("", row(emulation, 1));
		assertEquals("drwxr-xr-x 2 root root 4096 2026-01-02 sub", row(emulation, 3));
		assertEquals("red", row(emulation, 4));
		var c = emulation.getColors();
		assertTrue(c.decodeBold(attr(emulation, 0, 4)));
		assertEquals(c.getPalette(1), fg(emulation, 0, 4));
		// \033[01;34m colours "sub" with palette 4 from column 39, while the space at column 38
		// keeps the default foreground.
		assertEquals(c.getPalette(4), fg(emulation, 39, 3));
		assertEquals(c.getFG(), fg(emulation, 38, 3));
		// The cell after "red" was never written, so its attributes are 0.
		assertEquals(0, attr(emulation, 3, 4));
		assertEquals(1, emulation.getPage().cursorY());
	}

	@Test
	void testCursorAddressingAndClamping() {
		var e = emu("\033[5;10HA\033[99;99HB\033[1;1H\033[3AC\033[2;3f\033[10DD\033[4GE\033[3dF");
		// Positions are 1-based in the sequences: \033[5;10H puts 'A' at row 4, column 9, and
		// \033[99;99H clamps to the last cell, row 23, column 79.
		assertEquals('A', e.getPage().data().get(4).getCodepoint(9));
		assertEquals('B', e.getPage().data().get(23).getCodepoint(79));
		// Cursor up from row 0 and back 10 from column 2 both stop at the edge. \033[4G moves to
		// column 3 and \033[3d to row 2 keeping column 4, giving "D  E" and "    F".
		assertEquals("C", row(e, 0));
		assertEquals("D  E", row(e, 1));
		assertEquals("    F", row(e, 2));
		/* Origin mode: rows count from the top margin and stay inside the region */
		e.writeString("\033[11;16r\033[?6h\033[1;1HG\033[20;1HH");
		// With margins 11 to 16 and origin mode on, row 1 maps to buffer row 10, and row 20 is
		// clamped to the bottom margin at row 15.
		assertEquals("G", row(e, 10));
		assertEquals("H", row(e, 15));
	}

	@Test
	void testWrap() {
		var e = emu("\033[1;78Habcde");
		// From column 77 only three cells remain, so "de" wraps to the next row.
		assertEquals("abc", row(e, 0).substring(77));
		assertEquals("de", row(e, 1));
		e.writeString("\033[?7l\033[3;78Habcde");
		// With autowrap off the cursor stays in the last column and each later character
		// overwrites it, so 'e' replaces 'c' and 'd'.
		assertEquals("abe", row(e, 2).substring(77));
		assertEquals("", row(e, 3));
		/* A wide character that does not fit goes to the next line, taking two cells */
		e.writeString("\033[?7h\033[5;80H\u4e2dx");
		// The second cell of a wide character holds codepoint 0.
		assertEquals(0x4e2d, e.getPage().data().get(5).getCodepoint(0));
		assertEquals(0, e.getPage().data().get(5).getCodepoint(1));
		assertEquals('x', e.getPage().data().get(5).getCodepoint(2));
	}

	@Test
	void testScrollRegion() {
		var e = emu("");
		for (var i = 0; i < 24; i++)
			e.writeString("\033[" + (i + 1) + ";1H" + i);
		// The region covers rows 2 to 4, so the newline at its bottom scrolls "2" out and 'X'
		// lands on row 4. The third reverse index, at the top margin, scrolls the region down,
		// pushing 'X' out and opening a blank row 2 where 'Y' goes at column 1.
		e.writeString("\033[3;5r\033[5;1H\nX\033M\033M\033MY");
		assertEquals("1", row(e, 1));
		assertEquals(" Y", row(e, 2));
		assertEquals("3", row(e, 3));
		assertEquals("4", row(e, 4));
		assertEquals("5", row(e, 5));
		/* Nothing went into the scrollback */
		assertEquals(0, e.getPage().windowBase());
	}

	@Test
	void testInsertDelete() {
		var e = emu("abcdef\033[1;3H\033[2@XY\033[1;2H\033[2P");
		// ICH opens two blanks at column 2 that "XY" fills, giving "abXYcdef", and then DCH at
		// column 1 removes "bX".
		assertEquals("aYcdef", row(e, 0));
		e.writeString("\033[1;3H\033[2X");
		// ECH blanks two cells in place without shifting the rest.
		assertEquals("aY  ef", row(e, 0));
		e.writeString("\033[2;1Hline2\r\nline3\033[2;1H\033[L");
		assertEquals("", row(e, 1));
		assertEquals("line2", row(e, 2));
		// IL at row 1 pushed line2 and line3 down; these two DLs remove the blank row and then
		// line2.
		e.writeString("\033[1M\033[1M");
		assertEquals("line3", row(e, 1));
		// Insert mode (\033[4h) shifts "line3" right as "new " is typed.
		e.writeString("\033[4h\033[2;1Hnew \033[4l");
		assertEquals("new line3", row(e, 1));
		/* The cells that ICH and DCH open take the current background, as erasing does */
		e.writeString("\033[3;1Habcdef\033[44m\033[3;2H\033[@\033[3;5H\033[P");
		var c = e.getColors();
		var l = e.getPage().data().get(2);
		// Column 1 is the cell ICH opened, and column 79 is the cell DCH opened at the right edge.
		assertEquals(c.getPalette(4), c.decodeBG(l.getAttributes().get(1), l.getRGBBackground().get(1)));
		assertEquals(c.getPalette(4), c.decodeBG(l.getAttributes().get(79), l.getRGBBackground().get(79)));
	}

	@Test
	void testSGR() {
		// Both semicolon and colon forms of extended colour are parsed. 38;5;196 takes the
		// 256-colour palette, 48;2 gives RGB 1,2,3, 4:3 is curly underline, and 58:2::9:8:7 is an
		// underline colour with an empty colour space field.
		var e = emu("\033[38;5;196;48;2;1;2;3;4:3;58:2::9:8:7mA\033[38:2:10:20:30;3;9;5;7mB\033[22;23;24;0;91;8mC");
		var c = e.getColors();
		var l = e.getPage().data().get(0);
		var a = l.getAttributes().get(0);
		assertEquals(c.getPalette(196), c.decodeFG(a, l.getRGBForeground().get(0)));
		assertEquals(new VDUColor(1, 2, 3), c.decodeBG(a, l.getRGBBackground().get(0)));
		assertEquals(new VDUColor(9, 8, 7), c.decodeUL(a, l.getRGBUnderline().get(0)));
		assertEquals(Colors.CURLY_UNDERLINE, a & Colors.CURLY_UNDERLINE);
		a = l.getAttributes().get(1);
		assertEquals(new VDUColor(10, 20, 30), c.decodeFG(a, l.getRGBForeground().get(1)));
		assertTrue(c.decodeItalic(a) && c.decodeStrikethrough(a) && c.decodeBlink(a) && (a & Colors.INVERT) != 0);
		a = l.getAttributes().get(2);
		assertEquals(c.getPalette(9), c.decodeFG(a, l.getRGBForeground().get(2)));
		// After 22, 23, 24 and the reset 0, only 91 (bright red, palette 9) and 8 (conceal)
		// remain, so the bits are exactly INVISIBLE and COLOR_FG and the background is the
		// default.
		assertEquals(Colors.INVISIBLE | Colors.COLOR_FG, a);
		assertEquals(c.getBG(), c.decodeBG(a, 0));
		// Palette 67 lies in the 6x6x6 cube: 67 - 16 = 51 gives levels 1, 2 and 3, which map to
		// 0x5f, 0x87 and 0xaf.
		assertEquals(new VDUColor(0x5f, 0x87, 0xaf), c.getPalette(67));
	}

	@Test
	void testAlternateScreen() {
		var e = emu("main\033[?1049hALT\033[2J\033[5;5Halt");
		// \033[?1049h saves the cursor and switches to the alternate screen. "ALT" is cleared by
		// \033[2J, so only "alt" remains there.
		assertEquals("    alt", row(e, 4));
		assertEquals("", row(e, 0));
		e.writeString("\033[?1049l");
		// Leaving restores the main screen and the cursor saved after "main", at column 4 of row
		// 0.
		assertEquals("main", row(e, 0));
		assertEquals("", row(e, 4));
		assertEquals(4, e.getPage().cursorX());
		assertEquals(0, e.getPage().cursorY());
		/* 1049 saves the cursor where DECSC does, so DECRC restores it */
		e.writeString("\033[3;7H\033[?1049h\033[?1049l\033[9;9H\0338");
		// DECRC brings back row 2, column 6, saved by \033[?1049h, overriding the later \033[9;9H.
		assertEquals(6, e.getPage().cursorX());
		assertEquals(2, e.getPage().cursorY());
	}

	@Test
	void testDSRAndDA() throws Exception {
		var e = emu("\033[3;7H\033[6n\033[5n\033[c");
		// Replies come in request order: the cursor report is 1-based, and status request 5
		// answers \033[0n.
		assertEquals("\033[3;7R\033[0n\033[?63;1;6;22c", sent(e.getTerminalInputStream()));
	}

	@Test
	void testConsoleReaderEditing() throws Exception {
		var e = emu("");
		// readLine blocks until Enter, so it runs on another thread while this one types.
		var line = CompletableFuture.supplyAsync(() -> {
			try {
				return new ConsoleReader(e).readLine("URI: ");
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// DEL erases the "x" and the left arrow only moves the reader's cursor, so the line is
		// "sshé" when CR arrives.
		for (var s : new String[] { "ss", "x", "\177", "h\u00e9", "\033[D", "\r" })
			e.keyPressed(new VDUInput.VDUInputEvent(null, s, 0), false);
		assertEquals("sshé", line.get(5, TimeUnit.SECONDS));
		assertEquals("URI: sshé", row(e, 0));
		assertEquals(1, e.getPage().cursorY());
		// The reader echoes the prompt and the typed text itself; the emulator's local echo stays
		// off.
		assertFalse(e.isLocalEcho());
	}
}
