/*
 * Puts a BufferData through a fixed script of edits and prints its whole contents plus size
 * figures after each step, so behaviour is checked by reading the output rather than by
 * assertions. The script writes numbered lines, changes height and width, clears, deletes and
 * inserts rows, copies rows, inserts spaces, patches single characters and deletes characters. A
 * write cursor held in two AtomicIntegers is shared with appendLine, which advances it, and the
 * script resets y before some batches to pick the starting row. Steps build on each other, so each
 * one acts on the rows earlier steps left behind.
 */
package com.sshtools.terminal.emulation.buffer.tests;

import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.buffer.LineData;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractBufferDataTest {
	protected static void testBuffer(BufferData buffer) throws IOException {
		// Maximum width is fixed at 80 first, and every later setWidth call (40, 10, 40, 80, 30)
		// stays at or under it.
		buffer.setMaximumWidth(80);
		buffer.setWidth(40);
		var rows = 24;
		var cols = 80;
		// base never changes from 0; it only shifts the bracketed index printed by debugViewport
		// and is echoed by debugIndexes.
		var base = 0;
		// x and y form the write cursor that appendLine advances in place, so its position carries
		// over from one batch of writes to the next.
		final var x = new AtomicInteger();
		final var y = new AtomicInteger();
		
		buffer.setSize(24);
		debugViewport(rows, cols, base, buffer);

		// Clears from row 0 across the whole current size, which is 24 after the setSize above.
		buffer.clear(0, buffer.getSize());

		// idx numbers the text of each written line, so the printed output shows where every line
		// ends up after moves, inserts and deletes.
		var idx = 0;
		
		System.out.println("--------------------");
		System.out.println("Start");
		System.out.println("--------------------");

		debugViewport(rows, cols, base, buffer);
		
		System.out.println("--------------------");
		System.out.println("Writing");
		System.out.println("--------------------");
		System.out.println();
		
		/* Write to viewport */
		for (var i = 0; i < rows; i++) {
			// Each text is "Hello line N! " plus seven surrogate pairs: for N=0 that is 14 + 14 =
			// 28 chars, so x runs 0..27 before appendLine resets it.
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("Scroll the viewport, add 10 items");
		System.out.println("---------------------------------------");
		System.out.println();
		
		/* Scroll down viewport ... */
		for (var i = 0; i < 10; i++) {
			// y is 24 after the first batch, so these ten writes call get at rows 24..33, past the
			// size of 24 set earlier.
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("--------------------");
		System.out.println("Shrinking back to height (" + buffer.getSize() + " vs " + rows + ")");
		System.out.println("--------------------");
		System.out.println();
		
		/* Shrink viewport back to max height */
		buffer.setSize(rows);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("--------------------");
		System.out.println("Shrinking viewport height, then content height");
		System.out.println("--------------------");
		System.out.println();
		
		/* Shrink viewport to 5 */
		rows = 5;
		buffer.setSize(rows);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("--------------------");
		System.out.println("Growing back to 24 lines");
		System.out.println("--------------------");
		System.out.println();
		
		rows = 24;
		buffer.setSize(rows);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("Scroll the viewport, add 19 items to make 24 again");
		System.out.println("---------------------------------------");
		System.out.println();
		
		/* Scroll down viewport ... */
		idx = 34;
		y.set(5);
		for (var i = 0; i < 19; i++) {
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("--------------------");
		System.out.println("Shrinking width");
		System.out.println("--------------------");
		System.out.println();
		
		/* Shrink width */
		buffer.setWidth(10);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Grow width back to what it was");
		System.out.println("------------------------------");
		System.out.println();
		
		/* Increase width */
		buffer.setWidth(40);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Grow width larger");
		System.out.println("------------------------------");
		System.out.println();
		
		/* Increase width */
		buffer.setWidth(80);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Shrink width back again to 30");
		System.out.println("------------------------------");
		System.out.println();
		
		/* Shrink width */
		buffer.setWidth(30);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Clear 10 lines from line 10");
		System.out.println("------------------------------");
		System.out.println();
		
		// Clear lines 10 to line 20
		buffer.clear(10, 10);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Delete lines 10 to line 20 (shrink)");
		System.out.println("------------------------------");
		System.out.println();
		
		// Delete lines 10 to line 20
		buffer.deleteLines(10, 10);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("TEMP Add row");
		System.out.println("---------------------------------------");
		System.out.println();
		
		appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Delete all lines to empty buffer");
		System.out.println("------------------------------");
		System.out.println();
		
		// Delete all lines
		buffer.delete();
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("Add rows");
		System.out.println("---------------------------------------");
		System.out.println();
		
		// After delete() the cursor goes back to row 0; x is already 0 because appendLine resets
		// it after every line.
		y.set(0);
		
		/* Write to viewport */
		for (var i = 0; i < 10; i++) {
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Insert 5 empty lines at row 5");
		System.out.println("------------------------------");
		System.out.println();
		
		buffer.insertDown(5, 5);
		// Ten lines went to rows 0..9 and five rows were inserted at row 5, so 10 + 5 puts the
		// next write at row 15.
		y.set(15);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("Add 9 rows");
		System.out.println("---------------------------------------");
		System.out.println();
		
		/* Write to viewport */
		for (var i = 0; i < 9; i++) {
			// Nine lines starting at row 15 fill rows 15..23, bringing the content back to 24
			// rows.
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Insert 16 empty lines up at row 15");
		System.out.println("------------------------------");
		System.out.println();
		
		buffer.insertUp(15, 16);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Insert 7 empty lines down at row 17");
		System.out.println("------------------------------");
		System.out.println();
		
		buffer.insertDown(17, 7);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Delete lines 0 to line 24     ");
		System.out.println("------------------------------");
		System.out.println();
		
		buffer.deleteLines(0, 24);
		// Cursor reset after deleting 24 rows; y is set again to 7 before the next write.
		x.set(0);
		y.set(0);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("---------------------------------------");
		System.out.println("Add 17 rows");
		System.out.println("---------------------------------------");
		System.out.println();
		
		// Seventeen lines starting at row 7 occupy rows 7..23.
		y.set(7);
		
		/* Write to viewport */
		for (var i = 0; i < 17; i++) {
			appendLine(x, y, CharBuffer.wrap("Hello line " + (idx++) + "! \uD83D\uDC7E\uD83C\uDFF4\uD83E\uDD18\uD83D\uDEAC\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"), buffer);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Copy lines 20-23 to 0         ");
		System.out.println("------------------------------");
		System.out.println();
		
		// Arguments match the heading: source row 20, destination row 0, count 4.
		buffer.copy( 20, 0, 4);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Copy lines 0-10 to 6         ");
		System.out.println("------------------------------");
		System.out.println();
		
		// Source rows 0..9 and destination rows 6..15 share rows 6..9, so this step shows how an
		// overlapping copy comes out.
		buffer.copy( 0, 6, 10);
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Add increasing spaces at various places");
		System.out.println("------------------------------");
		System.out.println();
		
		// Both leading arguments are i, so the spaces land on a diagonal (1,1) to (7,7) with third
		// argument 2, 4 ... 14; the second loop passes 8..18, a fixed 19, and 1..11.
		for (var i = 1; i < 8; i++) {
			buffer.insertSpaces(i, i, i * 2);
		}
		for (var i = 1; i < 12; i++) {
			buffer.insertSpaces(7 + i, 19, i);
		}
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Checking getCharacter / setCharacter ");
		System.out.println("------------------------------");
		
		// Reads row 10 at columns 0, 16 and 23 before the patches below change rows 0 and 8 to 12.
		debugCp(buffer, 10, 0);
		debugCp(buffer, 10, 16);
		debugCp(buffer, 10, 23);
	
		/* ASCII char */
		buffer.get(0).setCharacter(0,'Z');
		
		/* Unicode char */
		buffer.get(8).setCharacter(5,0x1F30F);
		
		/* Overwrite part of unicode char */
		buffer.get(9).setCharacter(17,'X');
	
		/* Patch up to 3 columns */
		buffer.get(10).setCharacters(1,CharBuffer.wrap("\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"));
	
		/* Patch up to 3 columns (2 width)*/
		buffer.get(11).setCharacters(16,CharBuffer.wrap("\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"));
	
		/* Patch off end of run */
		buffer.get(12).setCharacters(14,CharBuffer.wrap("\uD83C\uDF0D\uD83C\uDF0E\uD83C\uDF0F"));
		
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		/* Check plugging in gaps */
		System.out.println("------------------------------");
		System.out.println("Delete 5 chars from start of line 16");
		System.out.println("------------------------------");
		
		buffer.deleteCharacters( 16, 0, 5);
	
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Delete 11 chars from col 7 of line 21");
		System.out.println("------------------------------");
	
		buffer.deleteCharacters( 21, 7, 11);
		
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println("------------------------------");
		System.out.println("Delete 2 chars from col 19 of line 22");
		System.out.println("------------------------------");
		
		buffer.deleteCharacters( 22, 19, 2);	
	
		debugViewport(rows, cols, base, buffer);
		debugIndexes(rows, base, buffer);
		
		System.out.println();
	}
	
	/**
	 * Writes text one char per column into row y starting at column x, so each surrogate pair
	 * takes two column indexes, then moves the cursor to column 0 of the next row and returns the
	 * row written. The CharBuffer is consumed, with its position ending at its limit.
	 */
	protected static LineData appendLine(AtomicInteger x, AtomicInteger y, CharBuffer text, BufferData data) {
		var row = data.get(y.get());
		while(text.hasRemaining()) {
			var ch = text.get();
			row.setCharacter(x.getAndIncrement(), ch);
		}
		x.set(0);
		y.incrementAndGet();
		return row;
	}
	
	/**
	 * Prints the codepoint at a column, its char count (1 or 2), the string getCharacter returns
	 * and the string rebuilt from that codepoint, so the two can be compared.
	 */
	private static void debugCp(BufferData bufferData,int row,int col) {
		int cp = bufferData.get(row).getCodepoint(col);
		int len = Character.charCount(cp);
		String ch = bufferData.get(row).getCharacter(col);
		String ech = Character.toString(cp);
		System.out.println(String.format("%3d, %3d : codepoint=%04x : len=%d :  character=%s (%s)", row, col, cp, len, ch, ech));
	}
	
	/**
	 * Show the current viewport, its indexes and some information for debugging
	 * 
	 */
	protected static void debugViewport(int rows, int cols, int base, BufferData bufferData) {
		int i = 0;
		// Iterates every line that get() returns, printing its index, index plus base, the line's
		// limit, cols and its text.
		for(LineData line : bufferData.get()) {
			System.out.println(String.format("%03d (%03d) : %3d (%3d) : [%s]", i, (i + base), line.getLimit(), cols, line.asString()));
			i++;
		}
	}

	/**
	 * Show various information about the buffer's internal data storage for debugging
	 * 
	 */
	private static void debugIndexes(int rows, int base, BufferData bufferData) {
		// rows and base are printed as passed in, while width, limit, size and maximum width are
		// read from the buffer.
		System.out.println("viewport: " + bufferData.getWidth() + " x " + rows + ", " + base);
		System.out.println("limit now: " + bufferData.getLimit());
		System.out.println("size now: " + bufferData.getSize() + " x " + bufferData.getWidth() + " (" + bufferData.getMaximumWidth() + ")");
	}
}
