package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.WCWidth;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * SWT side of the emulator's toolkit: fonts are {@link FontData}, colours {@link RGB}. Font
 * metrics are measured once per font with a GC on a small image and cached.
 */
public class SWTUIToolkit implements UIToolkit<FontData, RGB> {

	private final Display display;
	private final String defaultFontName;
	/** Width of "W", height and descent, by font. */
	private final Map<FontData, int[]> metrics = new HashMap<>();

	public SWTUIToolkit(Display display) {
		this.display = display;
		// The first installed name in this order wins.
		var names = Arrays.stream(display.getFontList(null, true)).map(FontData::getName).toList();
		String def = "Monospace";
		for (var n : new String[] { "DejaVu Sans Mono", "Liberation Mono", "Droid Sans Mono", "Consolas", "Monaco",
				"Courier New", "Courier" }) {
			if (names.contains(n)) {
				def = n;
				break;
			}
		}
		defaultFontName = def;
	}

	@Override
	public void runOnToolkitThread(Runnable runnable) {
		if (!display.isDisposed())
			display.asyncExec(runnable);
	}

	@Override
	public boolean isOnToolkitThread() {
		return display.getThread() == Thread.currentThread();
	}

	@Override
	public String getClipboardContent() {
		return onUI(() -> {
			var cb = new Clipboard(display);
			try {
				var s = (String) cb.getContents(TextTransfer.getInstance());
				return s == null ? "" : s;
			} finally {
				cb.dispose();
			}
		});
	}

	@Override
	public FontData loadFont(String name, String url, int defaultFontSize) throws IOException {
		// SWT loads fonts from files only, so a resource (relative to FontManager) or URL is
		// copied to a temporary file first.
		URL u = url.contains(":") ? new URL(url) : FontManager.class.getResource(url);
		if (u == null)
			throw new IOException("No font resource " + url);
		File f = File.createTempFile("swtfont", url.substring(url.lastIndexOf('.')));
		f.deleteOnExit();
		try (InputStream in = u.openStream()) {
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (!onUI(() -> display.loadFont(f.getAbsolutePath())))
			throw new IOException("Font " + (name == null ? "<unnamed>" : name) + " cannot be loaded from " + url);
		return new FontData(name, defaultFontSize, SWT.NORMAL);
	}

	@Override
	public String getDefaultFontName() {
		return defaultFontName;
	}

	@Override
	public FontData getFont(String name, int defaultPointSize) {
		return new FontData(name, defaultPointSize, SWT.NORMAL);
	}

	@Override
	public boolean canDisplay(int codepoint, FontData font) {
		return canDisplay(font, codepoint);
	}

	@Override
	public boolean canDisplay(FontData font, int codepoint) {
		// Pango substitutes glyphs a font lacks, so only code points that are not characters
		// cannot be shown.
		return Character.isDefined(codepoint) && !Character.isISOControl(codepoint);
	}

	@Override
	public FontSpec[] getFonts() {
		return Arrays.stream(display.getFontList(null, true)).map(this::nativeFontToLocalFont).toArray(FontSpec[]::new);
	}

	@Override
	public VDUColor nativeColorToLocalColor(RGB color) {
		return new VDUColor(color.red, color.green, color.blue);
	}

	@Override
	public RGB localColorToNativeColor(VDUColor color) {
		return color == null ? null : new RGB(color.getRed(), color.getGreen(), color.getBlue());
	}

	@Override
	public FontSpec nativeFontToLocalFont(FontData font) {
		// SWT.BOLD and SWT.ITALIC have the same bits as the font spec's bold and italic.
		return new FontSpec(font.getName(), font.getStyle(), font.getHeight());
	}

	@Override
	public FontData localFontToNativeFont(FontSpec font) {
		return new FontData(font.getName(), font.getSize(), font.getStyle());
	}

	@Override
	public FontData derive(FontData font, int size, int style) {
		/* style bits: 1 is bold, 2 is italic, as SWT.BOLD and SWT.ITALIC */
		return new FontData(font.getName(), size, style & (SWT.BOLD | SWT.ITALIC));
	}

	@Override
	public int getCharacterPoints(FontData font, int codepoint) {
		// Kept at least 1 cell, so zero-width and control code points still take one column.
		return Math.max(1, WCWidth.mk_wcwidth(codepoint));
	}

	@Override
	public int stringWidth(FontData font, String str) {
		// In cells, rounded up.
		int w = measure(font, str)[0];
		return (int) Math.ceil(w / (double) Math.max(1, charWidth(font)));
	}

	@Override
	public int charWidth(FontData font) {
		return metrics(font)[0];
	}

	@Override
	public int charHeight(FontData font) {
		return metrics(font)[1];
	}

	@Override
	public int charDescent(FontData font) {
		return metrics(font)[2];
	}

	@Override
	public boolean isPointerShapeSupported(PointerShape shape) {
		return shape == PointerShape.DEFAULT || pointShapeToCursor(shape) != SWT.CURSOR_ARROW;
	}

	/**
	 * The SWT cursor constant for a pointer shape; shapes SWT has no cursor for give the arrow.
	 */
	public static int pointShapeToCursor(PointerShape shape) {
		switch (shape) {
		case CROSSHAIR:
			return SWT.CURSOR_CROSS;
		case E_RESIZE:
			return SWT.CURSOR_SIZEE;
		case EW_RESIZE:
			return SWT.CURSOR_SIZEWE;
		case NS_RESIZE:
			return SWT.CURSOR_SIZENS;
		case POINTER:
			return SWT.CURSOR_HAND;
		case MOVE:
		case GRAB:
		case GRABBING:
			return SWT.CURSOR_SIZEALL;
		case N_RESIZE:
			return SWT.CURSOR_SIZEN;
		case NE_RESIZE:
			return SWT.CURSOR_SIZENE;
		case NW_RESIZE:
			return SWT.CURSOR_SIZENW;
		case S_RESIZE:
			return SWT.CURSOR_SIZES;
		case SE_RESIZE:
			return SWT.CURSOR_SIZESE;
		case SW_RESIZE:
			return SWT.CURSOR_SIZESW;
		case W_RESIZE:
			return SWT.CURSOR_SIZEW;
		case TEXT:
			return SWT.CURSOR_IBEAM;
		case WAIT:
			return SWT.CURSOR_WAIT;
		default:
			return SWT.CURSOR_ARROW;
		}
	}

	private synchronized int[] metrics(FontData font) {
		return metrics.computeIfAbsent(font, f -> measure(f, "W"));
	}

	/**
	 * Width of the text, line height and descent, from a GC on a small image.
	 */
	private int[] measure(FontData font, String text) {
		var img = new Image(display, 1, 1);
		var gc = new GC(img);
		var fnt = new Font(display, font);
		try {
			gc.setFont(fnt);
			FontMetrics fm = gc.getFontMetrics();
			return new int[] { gc.textExtent(text).x, fm.getHeight(), fm.getDescent() };
		} finally {
			gc.dispose();
			fnt.dispose();
			img.dispose();
		}
	}

	private <T> T onUI(Supplier<T> task) {
		if (isOnToolkitThread())
			return task.get();
		var res = new Object[1];
		display.syncExec(() -> res[0] = task.get());
		@SuppressWarnings("unchecked")
		var t = (T) res[0];
		return t;
	}
}
