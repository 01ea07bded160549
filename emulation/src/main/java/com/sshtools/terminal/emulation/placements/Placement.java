package com.sshtools.terminal.emulation.placements;

import com.sshtools.terminal.emulation.TerminalViewport;

/**
 * An image displayed at a cell. The source rectangle <code>x</code>, <code>y</code>,
 * <code>w</code>, <code>h</code> (0 is the image's own size) is drawn at the cell's
 * <code>row</code> and <code>col</code> plus a pixel offset, over <code>columns</code> by
 * <code>rows</code> cells (0 is the source size, or keeps the aspect ratio when only the other is
 * given). Placements of lower <code>z</code> are drawn first; below -1073741824 they are under
 * the cell backgrounds, below 0 under the text.
 */
public record Placement(int imageId, int placementId, int row, int col, int x, int y, int w, int h, int xoffset,
		int yoffset, int columns, int rows, int z, boolean moveCursor, int imageWidth, int imageHeight) {

	/**
	 * Width in pixels the placement is drawn with on a viewport.
	 *
	 * @param viewport viewport
	 * @return width
	 */
	public int calcWidth(TerminalViewport<?, ?, ?> viewport) {
		return width(viewport.getDisplay().getCharacterWidth(), viewport.getDisplay().getCharacterHeight());
	}

	/**
	 * Height in pixels the placement is drawn with on a viewport.
	 *
	 * @param viewport viewport
	 * @return height
	 */
	public int calcHeight(TerminalViewport<?, ?, ?> viewport) {
		return height(viewport.getDisplay().getCharacterWidth(), viewport.getDisplay().getCharacterHeight());
	}

	/**
	 * Number of columns the placement covers.
	 *
	 * @param charWidth cell width
	 * @param charHeight cell height
	 * @return columns
	 */
	public int spanColumns(int charWidth, int charHeight) {
		return (xoffset + width(charWidth, charHeight) + charWidth - 1) / charWidth;
	}

	/**
	 * Number of rows the placement covers.
	 *
	 * @param charWidth cell width
	 * @param charHeight cell height
	 * @return rows
	 */
	public int spanRows(int charWidth, int charHeight) {
		return (yoffset + height(charWidth, charHeight) + charHeight - 1) / charHeight;
	}

	Placement atRow(int row) {
		return new Placement(imageId, placementId, row, col, x, y, w, h, xoffset, yoffset, columns, rows, z, moveCursor,
				imageWidth, imageHeight);
	}

	private int width(int charWidth, int charHeight) {
		if (columns > 0)
			return columns * charWidth;
		return rows > 0 ? sourceWidth() * rows * charHeight / sourceHeight() : sourceWidth();
	}

	private int height(int charWidth, int charHeight) {
		if (rows > 0)
			return rows * charHeight;
		return columns > 0 ? sourceHeight() * columns * charWidth / sourceWidth() : sourceHeight();
	}

	private int sourceWidth() {
		return w == 0 ? imageWidth : w;
	}

	private int sourceHeight() {
		return h == 0 ? imageHeight : h;
	}
}
