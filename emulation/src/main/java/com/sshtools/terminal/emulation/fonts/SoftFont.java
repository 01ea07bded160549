package com.sshtools.terminal.emulation.fonts;

import com.sshtools.terminal.emulation.VDUCharacterCanvas;
import com.sshtools.terminal.emulation.images.ImageSupport;

/**
 * A dynamically redefinable character set (DRCS) loaded with DECDLD. Each of its 96 characters
 * (0x20 to 0x7F) is a bitmap of the character matrix size, stored under a private use code point
 * that {@link FontManager#resolve(int)} maps back to this font.
 */
public class SoftFont {
	private final int base;
	private final int width;
	private final int height;
	private final boolean[][] glyphs = new boolean[96][];

	SoftFont(int base, int width, int height) {
		this.base = base;
		this.width = width;
		this.height = height;
	}

	/**
	 * Get the code point to store in the buffer for a character printed while this font is
	 * designated. Characters without a loaded glyph are returned unchanged.
	 *
	 * @param ch character (0x20 to 0x7F)
	 * @return code point
	 */
	public int codepoint(int ch) {
		int idx = ch - 0x20;
		return idx >= 0 && idx < 96 && glyphs[idx] != null ? base + ch : ch;
	}

	/**
	 * Draw the glyph of a code point, scaled to the cell, by filling its set pixels on the canvas
	 * (in the canvas's current colour).
	 */
	public void drawChar(VDUCharacterCanvas canvas, int codepoint, int x, int y, int charWidth, int charHeight,
			ImageSupport<?> imageSupport) {
		var glyph = glyph(codepoint);
		if (glyph == null)
			return;
		for (int gy = 0; gy < height; gy++) {
			int y0 = y + gy * charHeight / height;
			int y1 = y + (gy + 1) * charHeight / height;
			for (int gx = 0; gx < width;) {
				if (!glyph[gy * width + gx]) {
					gx++;
					continue;
				}
				/* One rectangle for each horizontal run of set pixels */
				int start = gx;
				while (gx < width && glyph[gy * width + gx])
					gx++;
				int x0 = x + start * charWidth / width;
				canvas.fillRect(x0, y0, x + gx * charWidth / width - x0, y1 - y0);
			}
		}
	}

	boolean contains(int codepoint) {
		return glyph(codepoint) != null;
	}

	boolean sameMatrix(int width, int height) {
		return this.width == width && this.height == height;
	}

	int base() {
		return base;
	}

	/**
	 * Load sixel encoded glyphs, separated by ';', from a starting character position. Within a
	 * glyph each sixel character (0x3F to 0x7E) is one column of 6 pixels, least significant bit
	 * at the top, and '/' moves to the next 6 pixel rows.
	 */
	void load(int start, String data) {
		int idx = start;
		for (var sixels : data.split(";", -1)) {
			if (idx >= glyphs.length)
				break;
			var px = new boolean[width * height];
			int col = 0, row = 0;
			for (int i = 0; i < sixels.length(); i++) {
				char c = sixels.charAt(i);
				if (c == '/') {
					row += 6;
					col = 0;
				} else if (c >= '?' && c <= '~') {
					int bits = c - '?';
					for (int b = 0; b < 6; b++) {
						if ((bits & (1 << b)) != 0 && col < width && row + b < height)
							px[(row + b) * width + col] = true;
					}
					col++;
				}
			}
			glyphs[idx++] = px;
		}
	}

	private boolean[] glyph(int codepoint) {
		int idx = codepoint - base - 0x20;
		return idx >= 0 && idx < 96 ? glyphs[idx] : null;
	}
}
