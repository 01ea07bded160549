package com.sshtools.terminal.emulation.buffer;

/**
 * Lines of terminal text, addressed by row from 0.
 * <p>
 * The <strong>size</strong> is the number of rows the buffer holds; the <strong>limit</strong>
 * is the number of rows in use (rows are made blank as they are first reached, and deleting
 * lines lowers the limit). The <strong>width</strong> is the number of columns each line shows,
 * within the <strong>maximum width</strong> that lines store.
 */
public interface BufferData extends AutoCloseable {

	/**
	 * The line at a row. A row between the limit and the size is made blank first. A row past
	 * the size makes room for it: a plain buffer grows up to its maximum size (past that its
	 * oldest lines go), a {@link SplitBuffer} scrolls its screen into its scrollback.
	 */
	LineData get(int row);

	/**
	 * The lines in use, from row 0 to the limit.
	 */
	Iterable<LineData> get();

	/**
	 * A blank line of the buffer's width that belongs to no row.
	 */
	LineData emptyRow();

	int getSize();

	/**
	 * Sets the number of rows. When more rows are in use than fit, the top ones go (a
	 * {@link SplitBuffer} moves them into its scrollback).
	 */
	void setSize(int size);

	int getLimit();

	/**
	 * The most rows the buffer can hold, or the default when it has no maximum.
	 */
	int getMaximumSize(int defaultValue);

	int getWidth();

	/**
	 * Sets the columns shown; a width above the maximum width raises it.
	 */
	void setWidth(int width);

	int getMaximumWidth();

	/**
	 * Sets the columns stored in each line; cells past it are lost.
	 */
	void setMaximumWidth(int maximumWidth);

	/**
	 * Blanks count rows from row (rows in use only).
	 */
	void clear(int row, int count);

	/**
	 * Removes count rows from row; the rows below move up and the limit shrinks.
	 */
	void deleteLines(int row, int count);

	/**
	 * Removes every row.
	 */
	void delete();

	/**
	 * Inserts count blank rows at row, moving that row and those below it down; rows pushed
	 * past the size are lost.
	 */
	void insertDown(int row, int count);

	/**
	 * Inserts count blank rows ending at row, moving that row and those above it up; the top
	 * rows leave the buffer (a {@link SplitBuffer} moves them from its screen into its
	 * scrollback). This is how a screen scrolls up.
	 */
	void insertUp(int row, int count);

	/**
	 * Copies count rows from source to destination; the ranges may overlap.
	 */
	default void copy(int source, int destination, int count) {
		count = Math.min(count, Math.min(getSize() - source, getSize() - destination));
		if (destination < source) {
			for (var i = 0; i < count; i++)
				get(destination + i).copyFrom(get(source + i));
		} else {
			for (var i = count - 1; i >= 0; i--)
				get(destination + i).copyFrom(get(source + i));
		}
	}

	/**
	 * Inserts count blank cells at a column of a row (see {@link LineData#insertSpaces}).
	 */
	default void insertSpaces(int row, int col, int count) {
		get(row).insertSpaces(col, count);
	}

	/**
	 * Deletes count cells at a column of a row (see {@link LineData#deleteCharacters}).
	 */
	default void deleteCharacters(int row, int col, int count) {
		get(row).deleteCharacters(col, count);
	}

	@Override
	void close();
}
