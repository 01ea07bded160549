/*
 * Checks the row and cell rules of the in-memory buffers. A SplitBuffer joins a scrollback buffer
 * and a screen buffer into one row index, scrollback rows first, so lines scrolled off the top of
 * the screen move into the scrollback, which keeps its newest rows. A plain fixed-size buffer
 * grows on access up to its maximum and then drops its oldest row. Line edits shift characters
 * together with their attributes and clamp counts at the edges.
 */
package com.sshtools.terminal.emulation.buffer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.CharBuffer;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class BufferRulesTest {

	/**
	 * Builds a buffer with the given number of rows, at most four cells wide, filling the first
	 * rows from the strings.
	 */
	private static FixedSizeInMemoryBufferData buffer(int rows, String... lines) {
		var b = new FixedSizeInMemoryBufferData();
		b.setMaximumWidth(4);
		b.setSize(rows);
		for (var i = 0; i < lines.length; i++)
			b.get(i).setCharacters(CharBuffer.wrap(lines[i]));
		return b;
	}

	/**
	 * Stripped text of every row joined by '|', so a blank row shows as an empty field.
	 */
	private static String text(BufferData b) {
		var l = new ArrayList<String>();
		b.get().forEach(d -> l.add(d.asString().strip()));
		return String.join("|", l);
	}

	@Test
	void linesScrolledOffTheScreenGoIntoTheScrollbackWhichKeepsTheNewest() {
		var screen = buffer(3, "a", "b", "c");
		var scrollback = new FixedSizeInMemoryBufferData();
		scrollback.setSize(2);
		try (var split = new SplitBuffer(screen, scrollback)) {
			split.get(2).setAttributes(0, 5);
			// Scrolling the screen up once moves "a" into the scrollback. Row 2 is still "c" with
			// its attribute 5, and the new bottom row starts at 0.
			split.insertUp(2, 1);
			assertEquals("a|b|c|", text(split));
			assertEquals(5, split.get(2).getAttributes().get(0));
			assertEquals(0, split.get(3).getAttributes().get(0));
			/* a row past the size scrolls one more line */
			split.get(split.getSize()).setCharacters(CharBuffer.wrap("d"));
			// Asking for row 4, one past the size, scrolled once more, leaving "a" and "b" in the
			// scrollback and "c", "" and "d" on the screen.
			assertEquals("a|b|c||d", text(split));
			/* a full scrollback drops its oldest */
			split.insertUp(split.getSize() - 1, 1);
			// The scrollback holds two rows, so "a" is dropped as "c" enters.
			assertEquals("b|c||d|", text(split));
			assertEquals(5, split.getSize());
			/* shrinking the screen moves its top rows into the scrollback */
			split.setSize(1);
			// Of the screen rows "", "d" and "", only the last stays on the screen; the others
			// enter the scrollback, which keeps the newest two.
			assertEquals("|d|", text(split));
			assertEquals(1, screen.getLimit());
			/* deleting in the scrollback moves nothing onto the screen */
			split.deleteLines(0, 1);
			// Deleting scrollback row 0 shrinks the whole buffer to 2 rows.
			assertEquals("d|", text(split));
			assertEquals(2, split.getSize());
		}
	}

	@Test
	void plainBufferGrowsToItsMaximumThenDropsItsOldest() {
		var b = new FixedSizeInMemoryBufferData(3);
		b.get(2).setCharacters(CharBuffer.wrap("c"));
		// Accessing row 2 grew the buffer to three rows.
		assertEquals(3, b.getSize());
		b.get(3).setCharacters(CharBuffer.wrap("d"));
		// Row 3 is past the maximum of 3, so the oldest row goes and the rows are "", "c" and "d".
		assertEquals("||c|d", "|" + text(b));
		b.setSize(2);
		// Shrinking keeps the last rows.
		assertEquals("c|d", text(b));
		b.insertDown(0, 5);
		// A count past the size blanks every row.
		assertEquals("|", text(b));
	}

	@Test
	void widthHidesCellsWithoutLosingThemAndCountsCodePoints() {
		var b = buffer(1, "ab\uD83C\uDF0Dd");
		var line = b.get(0);
		// A surrogate pair counts as one cell: the four code points fill the four cells, and cell
		// 2 holds 0x1F30D.
		assertEquals(4, line.getCharacters().codePoints().count());
		assertEquals(0x1F30D, line.getCodepoint(2));
		b.setWidth(2);
		assertEquals("ab", line.asString());
		// Narrowing hides cells without dropping them: the attributes shrink to 2, but widening
		// again shows the full text.
		assertEquals(2, line.getAttributes().limit());
		b.setWidth(4);
		assertEquals("ab\uD83C\uDF0Dd", line.asString());
		b.setWidth(6);
		// A width above the maximum raises the maximum.
		assertEquals(6, b.getMaximumWidth());
		b.setMaximumWidth(3);
		b.setWidth(4);
		// Lowering the maximum to 3 dropped the fourth cell, so widening again shows a blank
		// there.
		assertEquals("ab\uD83C\uDF0D ", line.asString());
	}

	@Test
	void insertAndDeleteAtTheEdges() {
		var b = buffer(3, "abcd", "efgh", "ijkl");
		var line = b.get(0);
		line.setAttributes(3, 7);
		line.insertSpaces(3, 9);
		// A count past the end is clamped, so only column 3 is blanked and its attribute is reset
		// to 0.
		assertEquals("abc ", line.asString());
		assertEquals(0, line.getAttributes().get(3));
		line.setAttributes(1, 7);
		line.insertSpaces(0, 1);
		assertEquals(" abc", line.asString());
		// Inserting at column 0 shifts attribute 7 from column 1 to column 2 along with its
		// character.
		assertEquals(7, line.getAttributes().get(2));
		line.deleteCharacters(0, 2);
		assertEquals("bc  ", line.asString());
		// Deleting two cells moves the rest, attributes included, left by two and fills the end
		// with blanks.
		assertEquals(7, line.getAttributes().get(0));
		line.deleteCharacters(3, 1);
		line.deleteCharacters(0, 99);
		assertEquals("    ", line.asString());
		b.insertDown(2, 1);
		// insertDown at row 2 opens a blank there and pushes "ijkl" off the bottom; the insertUp
		// at row 0 then scrolls only that row, which is already blank.
		assertEquals("|efgh|", text(b));
		b.insertUp(0, 1);
		assertEquals("|efgh|", text(b));
		b.insertUp(2, 9);
		// The count is clamped, so scrolling up to row 2 blanks all three rows.
		assertEquals("||", text(b));
		b.get(2).setCharacters(CharBuffer.wrap("z"));
		b.deleteLines(2, 9);
		// Deleting from row 2 shortens the buffer to two rows instead of filling it with blanks;
		// after copy(0, 2, 9) there are three blank rows.
		assertEquals("|", text(b));
		b.copy(0, 2, 9);
		assertEquals("||", text(b));
	}
}
