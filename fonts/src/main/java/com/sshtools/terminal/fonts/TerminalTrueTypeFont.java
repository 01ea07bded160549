package com.sshtools.terminal.fonts;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.fonts.FontManager;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.OpenTypeFont;

/**
 * A native font whose metrics are derived from its TrueType / OpenType meta data.
 */
public final class TerminalTrueTypeFont<F> extends FontManager.NativeFont<F> {

	/**
	 * Includes data about characters than an be rendered by the font.
	 */
	private final OpenTypeFont metaData;
	/**
	 * Integer value of how many units in an "em" box.
	 */
	private final int uem;

	/**
	 * Height of an typical code point.
	 */
	private final int charHeight;

	/**
	 * Height of the descent, used for positioning character glyphs.
	 */
	private final int charDescent;

	/**
	 * Width of an typical code point.
	 */
	private final int charWidth;

	/**
	 * Constructor.
	 *
	 * @param toolkit
	 * 		toolkit the native font belongs to
	 * @param nativeFont
	 * 		font in the toolkit's native form
	 * @param metaData
	 * 		map font to access character to glyph id data
	 * @param supplemental is font a supplemental font for missing glyphs
	 */
	TerminalTrueTypeFont(UIToolkit<F, ?> toolkit, F nativeFont, OpenTypeFont metaData, boolean supplemental) {
		// Metrics come from the font-wide bounding box in the head table, so every glyph is given
		// the same cell size.
		super(toolkit, supplemental, nativeFont);
		this.metaData = metaData;
		try {
			uem = metaData.getUnitsPerEm();
			HeaderTable hdr = metaData.getHeader();
			var maxY = hdr.getYMax();
			var minY = hdr.getYMin();
			var maxX = hdr.getXMax();
			var minX = hdr.getXMin();
			charHeight = toPx(maxY - minY);
			// yMin is negative below the baseline, so negating it gives a positive descent. For
			// example, -512 at 2048 units per em and size 16 gives 4 px.
			charDescent = toPx(minY * -1);
			charWidth = toPx(maxX - minX);
		} catch (IOException ioe) {
			// Wrapped because the constructor declares no checked exceptions.
			throw new UncheckedIOException(ioe);
		}
	}

	@Override
	public int stringWidth(String text) {
		// Each code point counts as one cell of charWidth, so a surrogate pair counts once.
		return charWidth() * Character.codePointCount(text, 0, text.length());
	}

	/**
	 * Determines if font can display character.
	 *
	 * @param codepoint
	 * 		character to display
	 * @return <code>true</code> if displayable, otherwise <code>false</code>
	 *
	 */
	@SuppressWarnings("exports")
	public boolean canDisplay(int codepoint) {
		try {
			// Glyph id 0 is the .notdef glyph, which means the code point has no mapping.
			return metaData.getUnicodeCmapLookup().getGlyphId(codepoint) != 0;
		} catch (IOException ioe) {
			throw new IllegalStateException("Failed to get character columns.", ioe);
		}
	}

	/**
	 * Height of the descent, used for positioning character glyphs.
	 *
	 * @return descent in pixels
	 */
	@Override
	public int charDescent() {
		return charDescent;
	}

	/**
	 * Height of a typical code point.
	 *
	 * @return height in pixels
	 */
	@Override
	public int charHeight() {
		return charHeight;
	}

	/**
	 * Width of a typical code point.
	 *
	 * @return width in pixels
	 */
	@Override
	public int charWidth() {
		return charWidth;
	}

	@Override
	public TerminalTrueTypeFont<F> derive(int size, int style) {
		// The parsed metadata is shared, and pixel metrics are recomputed from the derived font's
		// size.
		return new TerminalTrueTypeFont<>(toolkit, toolkit.derive(font(), size, style), metaData, supplemental());
	}

	@Override
	@SuppressWarnings("exports")
	public String toString() {
		return "TerminalFont [spec=" + spec() + ", charHeight=" + charHeight + ", charDescent=" + charDescent
				+ ", charWidth=" + charWidth + "]";
	}

	int toPx(int units) {
		// Scales font units by size over units per em. For example, 1229 units at size 16 and 2048
		// units per em gives 9.6, which rounds to 10.
		return Math.round(units * ((float) spec().getSize()/ uem));
	}
}
