/*
 * Maps the terminal's toolkit-neutral fonts, colours, clipboard and pointer shapes onto AWT types,
 * and measures text in character cells. Font and colour conversions copy only name, style and
 * size, or red, green and blue, so alpha is dropped in both directions. Every measurement uses one
 * lazily built FontRenderContext. Widths are given as multiples of the width of "W" from
 * charWidth, so stringWidth and getCharacterPoints return cell counts, not pixels.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class CommonAWTToolkit implements UIToolkit<Font, Color> {

	private FontRenderContext renderContext;

	public FontSpec awtFontToVDUFont(Font font) {
		return new FontSpec(font.getName(), font.getStyle(), font.getSize());
	}

	public Font vduFontToAWTFont(FontSpec font) {
		return new Font(font.getName(), font.getStyle(), font.getSize());
	}

	/**
	 * Reads the system clipboard as plain text; a headless environment, non-text contents or an
	 * I/O failure all give an empty string.
	 */
	public String getClipboardContent() {
		try {
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
					.getTransferData(DataFlavor.stringFlavor);
		} catch (HeadlessException | UnsupportedFlavorException | IOException e) {
			return "";
		}
	}

	public String getDefaultFontName() {
		return "Monospaced";
	}

	@Override
	public Font loadFont(String name, String resource, int defaultFontSize) throws IOException {
		// The resource path is resolved against the FontManager class. Argument and format errors
		// are rethrown as IOException, so callers handle one failure type.
		try (InputStream in = FontManager.class.getResourceAsStream(resource)) {
			return Font.createFont(Font.TRUETYPE_FONT, in)
					.deriveFont(Font.PLAIN, defaultFontSize);
		} catch (IllegalArgumentException | FontFormatException e) {
			throw new IOException("Failed to load font.", e);
		}

	}

	@Override
	public Font getFont(String name, int defaultPointSize) {
		return new Font(name, Font.PLAIN, defaultPointSize);
	}

	/**
	 * Lists every font in the local graphics environment as a FontSpec; AWT reports these fonts at
	 * a point size of 1.
	 */
	public FontSpec[] getFonts() {
		return Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts()).stream()
				.map(f -> nativeFontToLocalFont(f)).collect(Collectors.toList()).toArray(new FontSpec[0]);
	}

	@Override
	public boolean canDisplay(int codepoint, Font font) {
		return font.canDisplay(codepoint);
	}

	@Override
	public VDUColor nativeColorToLocalColor(Color color) {
		return new VDUColor(color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public Color localColorToNativeColor(VDUColor color) {
		// A null colour maps to null.
		return color == null ? null : new Color(color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public Font localFontToNativeFont(FontSpec font) {
		return new Font(font.getName(), font.getStyle(), font.getSize());
	}

	@Override
	public FontSpec nativeFontToLocalFont(Font font) {
		return new FontSpec(font.getName(), font.getStyle(), font.getSize());
	}

	public VDUColor awtColorToVDUColor(java.awt.Color color) {
		return new VDUColor(color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public Font derive(Font font, int size, int style) {
		// Sets the size first and then the style; each derivation keeps the other attribute.
		return font.deriveFont((float) size).deriveFont(style);
	}

	@Override
	public boolean canDisplay(Font font, int codepoint) {
		return font.canDisplay(codepoint);
	}

	@Override
	public int getCharacterPoints(Font font, int codepoint) {
		// An invalid code point is measured as an empty string, giving zero cells. Otherwise the
		// width is divided by the cell width and rounded up, so a glyph 14 units wide in a font
		// whose W is 8 wide needs ceil(1.75) = 2 cells.
		String character = Character.isValidCodePoint(codepoint) ? new String(Character.toChars(codepoint)) : "";
		return (int) Math
				.ceil(font.getStringBounds(character, getRenderContext()).getWidth() / charWidth(font));
	}

	@Override
	public int stringWidth(Font font, String str) {
		// Uses the same rounding as getCharacterPoints, applied to the whole string.
		return (int) Math.ceil(font.getStringBounds(str, getRenderContext()).getWidth() / charWidth(font));
	}

	/**
	 * Built once from an off-screen image's graphics and cached, so all measurements share the
	 * same context.
	 */
	private FontRenderContext getRenderContext() {
		if (renderContext == null) {
			BufferedImage bim = new BufferedImage(1024, 64, BufferedImage.TYPE_INT_ARGB);
			renderContext = ((Graphics2D) bim.getGraphics()).getFontRenderContext();
		}
		return renderContext;
	}

	/**
	 * The fractional width is truncated, and the result is the cell width that the other
	 * measurements divide by.
	 */
	@Override
	public int charWidth(Font font) {
		/* Use W as a test, as it is widest. */
		return (int) font.getStringBounds("W", getRenderContext()).getWidth();
	}

	@Override
	public int charHeight(Font font) {
		// Line metrics are taken for "W" and truncated to whole units.
		LineMetrics lm = font.getLineMetrics("W", getRenderContext());
		return (int) lm.getHeight();
	}

	@Override
	public int charDescent(Font font) {
		LineMetrics lm = font.getLineMetrics("W", getRenderContext());
		return (int) lm.getDescent();
	}

	/**
	 * DEFAULT is always supported; any other shape counts only if it maps to a cursor other than
	 * the default.
	 */
	public boolean isPointerShapeSupported(PointerShape shape) {
		return shape == PointerShape.DEFAULT || pointShapeToCursor(shape) != Cursor.DEFAULT_CURSOR;
	}

	/**
	 * Shapes without a case here fall back to DEFAULT_CURSOR, which isPointerShapeSupported treats
	 * as unsupported.
	 */
	public static int pointShapeToCursor(PointerShape shape) {
		switch (shape) {
		case CROSSHAIR:
			return Cursor.CROSSHAIR_CURSOR;
		case E_RESIZE:
			return Cursor.E_RESIZE_CURSOR;
		case POINTER:
			return Cursor.HAND_CURSOR;
		case MOVE:
			return Cursor.MOVE_CURSOR;
		case N_RESIZE:
			return Cursor.N_RESIZE_CURSOR;
		case NE_RESIZE:
			return Cursor.NE_RESIZE_CURSOR;
		case NW_RESIZE:
			return Cursor.NW_RESIZE_CURSOR;
		case S_RESIZE:
			return Cursor.S_RESIZE_CURSOR;
		case SE_RESIZE:
			return Cursor.SE_RESIZE_CURSOR;
		case SW_RESIZE:
			return Cursor.SW_RESIZE_CURSOR;
		case TEXT:
			return Cursor.TEXT_CURSOR;
		case W_RESIZE:
			return Cursor.W_RESIZE_CURSOR;
		case WAIT:
			return Cursor.WAIT_CURSOR;
		default:
			return Cursor.DEFAULT_CURSOR;
		}
	}
}
