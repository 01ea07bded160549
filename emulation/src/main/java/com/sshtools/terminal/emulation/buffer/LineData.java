package com.sshtools.terminal.emulation.buffer;

import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * One line of a {@link BufferData}. Each column holds one code point, its attributes and its
 * direct RGB foreground, background and underline colours; the line as a whole holds line
 * attributes (bit 0 is double width). Storage covers the buffer's maximum width while the line
 * shows its current width, so cells hidden by narrowing come back when it widens again. Blank
 * cells hold a space and zero attributes.
 */
public final class LineData {
	private static int[] zeros = new int[0];

	private final BufferData buffer;
	private int[] chars;
	/* Attribute and colour arrays stay null while every cell in them is zero */
	private int[] attributes;
	private int[] foreground;
	private int[] background;
	private int[] underline;
	private byte lineAttributes;

	LineData(BufferData buffer, int maximumWidth) {
		this.buffer = buffer;
		chars = new int[maximumWidth];
		Arrays.fill(chars, ' ');
	}

	/**
	 * The number of columns the line shows, i.e. the buffer's width.
	 */
	public int getLimit() {
		return Math.min(buffer.getWidth(), chars.length);
	}

	/**
	 * The visible columns as UTF-16 text, one code point per column (a code point above the BMP
	 * takes two chars but one column).
	 */
	public CharBuffer getCharacters() {
		return CharBuffer.wrap(asString());
	}

	public IntBuffer getAttributes() {
		return view(attributes);
	}

	public IntBuffer getRGBForeground() {
		return view(foreground);
	}

	public IntBuffer getRGBBackground() {
		return view(background);
	}

	public IntBuffer getRGBUnderline() {
		return view(underline);
	}

	public byte getLineAttributes() {
		return lineAttributes;
	}

	public void setLineAttributes(byte lineAttributes) {
		this.lineAttributes = lineAttributes;
	}

	public int getCodepoint(int col) {
		return chars[col];
	}

	public String getCharacter(int col) {
		return Character.toString(chars[col]);
	}

	public void setCharacter(int col, int codepoint) {
		chars[col] = codepoint;
	}

	/**
	 * Writes the code points of the text from column 0, one column each.
	 */
	public void setCharacters(CharBuffer text) {
		setCharacters(0, text);
	}

	/**
	 * Writes the code points of the text from a column, one column each; what passes the end of
	 * the storage is dropped.
	 */
	public void setCharacters(int col, CharBuffer text) {
		var it = text.codePoints().iterator();
		while (it.hasNext() && col < chars.length)
			chars[col++] = it.nextInt();
	}

	public void setAttributes(int col, int value) {
		attributes = set(attributes, col, value);
	}

	public void setRGBForeground(int col, int value) {
		foreground = set(foreground, col, value);
	}

	public void setRGBBackground(int col, int value) {
		background = set(background, col, value);
	}

	public void setRGBUnderline(int col, int value) {
		underline = set(underline, col, value);
	}

	/**
	 * Inserts blank cells at a column, moving the cells from there right; cells pushed past the
	 * line's width are lost.
	 */
	public void insertSpaces(int col, int count) {
		var w = getLimit();
		if (col < 0 || col >= w || count <= 0)
			return;
		count = Math.min(count, w - col);
		for (var a : arrays()) {
			if (a != null)
				System.arraycopy(a, col, a, col + count, w - col - count);
		}
		clear(col, count);
	}

	/**
	 * Deletes cells at a column, moving the cells right of them left; blank cells fill the end
	 * of the line's width.
	 */
	public void deleteCharacters(int col, int count) {
		var w = getLimit();
		if (col < 0 || col >= w || count <= 0)
			return;
		count = Math.min(count, w - col);
		for (var a : arrays()) {
			if (a != null)
				System.arraycopy(a, col + count, a, col, w - col - count);
		}
		clear(w - count, count);
	}

	/**
	 * Blanks every cell (hidden ones too) and the line attributes.
	 */
	public void clear() {
		clear(0, chars.length);
		lineAttributes = 0;
	}

	/**
	 * Blanks cells from a column.
	 */
	public void clear(int col, int count) {
		var to = Math.min(chars.length, col + count);
		col = Math.max(0, col);
		if (col >= to)
			return;
		Arrays.fill(chars, col, to, ' ');
		for (var a : arrays()) {
			if (a != null && a != chars)
				Arrays.fill(a, col, to, 0);
		}
	}

	/**
	 * Makes this line a copy of another.
	 */
	public void copyFrom(LineData other) {
		if (other == this)
			return;
		clear();
		var n = Math.min(chars.length, other.chars.length);
		System.arraycopy(other.chars, 0, chars, 0, n);
		attributes = copy(other.attributes, n);
		foreground = copy(other.foreground, n);
		background = copy(other.background, n);
		underline = copy(other.underline, n);
		lineAttributes = other.lineAttributes;
	}

	/**
	 * The visible columns as a string.
	 */
	public String asString() {
		var b = new StringBuilder();
		for (var i = 0; i < getLimit(); i++)
			b.appendCodePoint(chars[i]);
		return b.toString();
	}

	@Override
	public String toString() {
		return asString();
	}

	/* Changes the storage width, keeping the cells that fit */
	void resize(int maximumWidth) {
		var old = chars.length;
		chars = Arrays.copyOf(chars, maximumWidth);
		if (maximumWidth > old)
			Arrays.fill(chars, old, maximumWidth, ' ');
		attributes = attributes == null ? null : Arrays.copyOf(attributes, maximumWidth);
		foreground = foreground == null ? null : Arrays.copyOf(foreground, maximumWidth);
		background = background == null ? null : Arrays.copyOf(background, maximumWidth);
		underline = underline == null ? null : Arrays.copyOf(underline, maximumWidth);
	}

	private int[][] arrays() {
		return new int[][] { chars, attributes, foreground, background, underline };
	}

	private int[] copy(int[] from, int n) {
		if (from == null)
			return null;
		var a = new int[chars.length];
		System.arraycopy(from, 0, a, 0, Math.min(n, from.length));
		return a;
	}

	private int[] set(int[] a, int col, int value) {
		if (col < 0 || col >= chars.length)
			throw new IndexOutOfBoundsException(col);
		if (a == null) {
			if (value == 0)
				return null;
			a = new int[chars.length];
		}
		a[col] = value;
		return a;
	}

	private IntBuffer view(int[] a) {
		var w = getLimit();
		if (a == null)
			a = zeros(w);
		return IntBuffer.wrap(a, 0, w).asReadOnlyBuffer();
	}

	private static synchronized int[] zeros(int width) {
		if (zeros.length < width)
			zeros = new int[width];
		return zeros;
	}
}
