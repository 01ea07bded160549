package com.sshtools.terminal.emulation.util;

import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.fonts.FontManager;

import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for painting: runs of neighbouring cells that can be painted in one go.
 */
public final class TerminalUtil {
	private TerminalUtil() {
	}

	/**
	 * The run of text cells starting at a column that share attributes, colours and selection
	 * state, that do not hold the cursor (unless the run starts on it), and that are one cell
	 * wide (a wide character is a run of its own). Sets the code points and the columns of the
	 * run.
	 *
	 * @param maxRun the most columns in a run, 0 or less for no limit
	 */
	public static void getRunWidth(FontManager<?> fontManager, VDUDisplay<?> display, int columns,
			IntBuffer attributes, IntBuffer foreground, IntBuffer background, IntBuffer underline, CharBuffer chars,
			int row, int column, int attr, int bg, int fg, int ul, int selectStartColumn, int selectEndColumn,
			boolean inSelectionLine, boolean inSelectionRange, int cursorX, int cursorY, int maxRun,
			AtomicInteger codepointsToPrint, AtomicInteger columnsToPrint) {
		var n = run(fontManager, columns, attributes, foreground, background, underline, chars, row, column, attr, bg,
				fg, ul, selectStartColumn, selectEndColumn, inSelectionLine, inSelectionRange, cursorX, cursorY,
				maxRun);
		codepointsToPrint.set(n);
		columnsToPrint.set(n);
	}

	/**
	 * As {@link #getRunWidth(FontManager, VDUDisplay, int, IntBuffer, IntBuffer, IntBuffer, IntBuffer, CharBuffer, int, int, int, int, int, int, int, int, boolean, boolean, int, int, int, AtomicInteger, AtomicInteger)}
	 * without underline colours, returning the number of code points.
	 */
	public static int getRunWidth(FontManager<?> fontManager, VDUDisplay<?> display, int columns,
			IntBuffer attributes, IntBuffer foreground, IntBuffer background, CharBuffer chars, int row, int column,
			int attr, int bg, int fg, int selectStartColumn, int selectEndColumn, boolean inSelectionLine,
			boolean inSelectionRange, int cursorX, int cursorY, int maxRun) {
		return run(fontManager, columns, attributes, foreground, background, null, chars, row, column, attr, bg, fg,
				0, selectStartColumn, selectEndColumn, inSelectionLine, inSelectionRange, cursorX, cursorY, maxRun);
	}

	/**
	 * The run of background cells starting at a column that share attributes, colours and
	 * selection state and do not hold the cursor. Sets the columns of the run.
	 */
	public static void getRunWidth(IntBuffer attributes, IntBuffer foreground, IntBuffer background, int row,
			int column, int attr, int bg, int fg, int selectStartColumn, int selectEndColumn,
			boolean inSelectionLine, boolean inSelectionRange, int cursorX, int cursorY,
			AtomicInteger columnsToPrint) {
		columnsToPrint.set(run(null, attributes.limit(), attributes, foreground, background, null, null, row, column,
				attr, bg, fg, 0, selectStartColumn, selectEndColumn, inSelectionLine, inSelectionRange, cursorX,
				cursorY, 0));
	}

	private static int run(FontManager<?> fontManager, int columns, IntBuffer attributes, IntBuffer foreground,
			IntBuffer background, IntBuffer underline, CharBuffer chars, int row, int column, int attr, int bg,
			int fg, int ul, int selectStartColumn, int selectEndColumn, boolean inSelectionLine,
			boolean inSelectionRange, int cursorX, int cursorY, int maxRun) {
		columns = Math.min(columns, attributes.limit());
		if (chars != null && width(fontManager, chars, column) != 1)
			return 1;
		var n = 1;
		for (var c = column + 1; c < columns && (maxRun <= 0 || n < maxRun); c++, n++) {
			if ((row == cursorY && (c == cursorX || column == cursorX)) || attributes.get(c) != attr
					|| foreground.get(c) != fg || background.get(c) != bg
					|| (underline != null && underline.get(c) != ul)
					|| (inSelectionLine && (c >= selectStartColumn && c < selectEndColumn) != inSelectionRange)
					|| (chars != null && width(fontManager, chars, c) != 1))
				break;
		}
		return n;
	}

	private static int width(FontManager<?> fontManager, CharBuffer chars, int column) {
		var cp = Character.codePointAt(chars, Character.offsetByCodePoints(chars, 0, column));
		return cp == 0 ? 0 : fontManager == null ? 1 : fontManager.getCharacterPoints(cp);
	}
}
