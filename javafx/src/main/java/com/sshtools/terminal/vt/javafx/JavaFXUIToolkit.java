/*
 * Supplies the emulator's toolkit services on JavaFX: thread dispatch, clipboard reads, font
 * lookup and loading, conversion between VDUColor/FontSpec and JavaFX types, pointer-shape mapping
 * and character metrics. Metrics come from FontMetrics, which lays out text in one shared Text
 * node and so must run on the FX application thread. The default font name is the first installed
 * entry of a preference list, otherwise Monospaced.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.WCWidth;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.fonts.FontSpec;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.scene.input.Clipboard;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class JavaFXUIToolkit implements UIToolkit<Font, Color> {
	private String defaultFontName = "Monospaced";

	public JavaFXUIToolkit() {
		var fontNames = Font.getFontNames();
		// Candidates are tried in order and the first installed name wins; if none matches, the
		// field keeps its initial value.
		for (var n : new String[] {"Droid Sans Mono", "", "DejaVu Sans Mono", "Consolas", "Monaco", "Monospace", "Courier New", "Courier" }) {
			if(fontNames.contains(n)) {
				defaultFontName = n;
				break;
			}
		}
	}
	
	@Override
	public void runOnToolkitThread(Runnable runnable) {
		Platform.runLater(runnable);
	}

	@Override
	public String getClipboardContent() {
		return Clipboard.getSystemClipboard().getString();
	}

	@Override
	public Font loadFont(String name, String url, int defaultFontSize) throws IOException {
		Font fnt = Font.loadFont(url, defaultFontSize);
		if (fnt == null) {
			// Font.loadFont returns null instead of throwing when the font cannot be read, so that
			// case becomes an IOException naming the font, size and URL.
			throw new IOException(MessageFormat.format("Font {0} ({1}) cannot be loaded from {2} for some reason.", name == null ? "<unnamed>" : name, defaultFontSize, url));
		}
		return fnt;
	}

	@Override
	public String getDefaultFontName() {
		return defaultFontName;
	}

	@Override
	public Font getFont(String name, int defaultPointSize) {
		return Font.font(name, defaultPointSize);
	}

	@Override
	public boolean canDisplay(int codepoint, Font font) {
		return false;
	}

	@Override
	public FontSpec[] getFonts() {
		return Font.getFamilies().stream().map(n -> new FontSpec(n, 0, 16)).collect(Collectors.toList())
				.toArray(new FontSpec[0]);
	}

	@Override
	public VDUColor nativeColorToLocalColor(Color color) {
		// Channels in 0..1 are scaled to 0..255 and truncated, e.g. red 0.5 gives 127; opacity
		// becomes the alpha.
		return new VDUColor((int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255),
				(int) (color.getOpacity() * 255));
	}

	@Override
	public Color localColorToNativeColor(VDUColor color) {
		// A null colour maps to null, and the alpha comes from getAlphaRatio, not from a 0..255
		// value.
		return color == null ? null
				: new Color(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f,
						color.getAlphaRatio());
	}

	@Override
	public FontSpec nativeFontToLocalFont(Font font) {
		return new FontSpec(font.getName(), 0, (int) font.getSize());
	}

	@Override
	public Font localFontToNativeFont(FontSpec font) {
		return Font.font(font.getName(), font.isBold() ? FontWeight.BOLD : FontWeight.NORMAL,
				font.isItalic() ? FontPosture.ITALIC : FontPosture.REGULAR, font.getSize());
	}

	@Override
	public boolean isOnToolkitThread() {
		return Platform.isFxApplicationThread();
	}

	@Override
	public Font derive(Font font, int size, int style) {
		// Only the name is kept from the source font, and weight and posture come from style
		// alone, so a bold font derived with style 0 comes back regular.
		var t = nativeFontToLocalFont(font);
		/* style bits: 1 is bold, 2 is italic */
		switch (style) {
		case 1:
			return Font.font(t.getName(), FontWeight.BOLD, size);
		case 2:
			return Font.font(t.getName(), FontPosture.ITALIC, size); 
		case 3:
			return Font.font(t.getName(), FontWeight.BOLD, FontPosture.ITALIC, size);
		default:
			return Font.font(t.getName(), size);
		}
	}

	@Override
	public boolean canDisplay(Font font, int codepoint) {
		return false;
	}

	@Override
	public int getCharacterPoints(Font font, int codepoint) {
		// Cell count comes from the wcwidth table but is at least 1, so code points for which it
		// returns 0 or -1 still take one cell.
		return Math.max(1, WCWidth.mk_wcwidth(codepoint));
	}
	
	@Override
	public int charWidth(Font font) {
		// Cell width is the pixel width of a single W, truncated; this and the next two metrics
		// calls must run on the FX thread.
		return (int) new FontMetrics(font).computeStringWidth("W");
	}

	@Override
	public int charHeight(Font font) {
		return (int) new FontMetrics(font).lineHeight;
	}

	@Override
	public int charDescent(Font font) {
		return (int) new FontMetrics(font).descent;
	}
	

	/**
	 * A single Text node is shared by every FontMetrics; its font and text are reset before each
	 * measurement. Measurements therefore rely on running one at a time on the FX thread, which
	 * the constructor and computeStringWidth check.
	 */
	private final static Text internal = new Text();

	public class FontMetrics {

		public float ascent;
		public float descent;
		public float lineHeight;
		private final Font fnt;


		public FontMetrics(Font fnt) {
			this.fnt = fnt;
			if (!isOnToolkitThread())
				throw new UnsupportedOperationException();
			internal.setText("W");
			internal.setFont(fnt);
			// The metrics come from the layout bounds of W. minY is negative above the baseline,
			// so its negation is the ascent and maxY is the descent; e.g. bounds from -12 to 3
			// give ascent 12, descent 3 and height 15.
			var b = internal.getLayoutBounds();
			lineHeight = (float) b.getHeight();
			ascent = (float) -b.getMinY();
			descent = (float) b.getMaxY();
		}

		public float computeStringWidth(String txt) {
			if (!isOnToolkitThread())
				throw new UnsupportedOperationException();
			// The font is set again because another FontMetrics may have changed the shared node
			// since this one was built.
			internal.setFont(fnt);
			internal.setText(txt);
			return (float) internal.getLayoutBounds().getWidth();
		}

	}
	
	
	@Override
	public int stringWidth(Font font, String str) {
		return -1;
	}


	public static javafx.scene.Cursor pointShapeToCursor(PointerShape shape) {
		// Shapes with no JavaFX counterpart fall through to DEFAULT.
		switch (shape) {
		case GRABBING:
			return javafx.scene.Cursor.CLOSED_HAND;
		case CROSSHAIR:
			return javafx.scene.Cursor.CROSSHAIR;
		case E_RESIZE:
			return javafx.scene.Cursor.E_RESIZE;
		case NS_RESIZE:
			return javafx.scene.Cursor.V_RESIZE;
		case POINTER:
			return javafx.scene.Cursor.HAND;
		case MOVE:
			return javafx.scene.Cursor.MOVE;
		case N_RESIZE:
			return javafx.scene.Cursor.N_RESIZE;
		case NE_RESIZE:
			return javafx.scene.Cursor.NE_RESIZE;
		case NW_RESIZE:
			return javafx.scene.Cursor.NW_RESIZE;
		case GRAB:
			return javafx.scene.Cursor.OPEN_HAND;
		case S_RESIZE:
			return javafx.scene.Cursor.S_RESIZE;
		case SE_RESIZE:
			return javafx.scene.Cursor.SE_RESIZE;
		case SW_RESIZE:
			return javafx.scene.Cursor.SW_RESIZE;
		case TEXT:
			return javafx.scene.Cursor.TEXT;
		case EW_RESIZE:
			return javafx.scene.Cursor.H_RESIZE;
		case WAIT:
			return javafx.scene.Cursor.WAIT;
		default:
			return javafx.scene.Cursor.DEFAULT;
		}
	}

	@Override
	public boolean isPointerShapeSupported(PointerShape shape) {
		// A shape counts as supported when it is DEFAULT itself or maps to a cursor other than
		// DEFAULT.
		return shape == PointerShape.DEFAULT || pointShapeToCursor(shape) != Cursor.DEFAULT;
	}
}
