package com.sshtools.terminal.emulation.fonts;

import com.sshtools.terminal.emulation.UIToolkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the fonts a display paints with: the default font, the fonts added to it (e.g. TrueType
 * fonts), supplemental fonts that supply glyphs the default font lacks, and soft fonts loaded
 * by the host with DECDLD.
 *
 * @param <F> native font type of the toolkit
 */
public class FontManager<F> {

	/**
	 * Default point size of the toolkit's default font.
	 */
	private final static int DEFAULT_SIZE = 14;

	/**
	 * A font the manager hands out, with the cell metrics it is painted with.
	 *
	 * @param <F> native font type of the toolkit
	 * @param <T> type of the font object returned by {@link #font()}
	 */
	public interface ManagedFont<F, T> {
		T font();

		boolean soft();

		int charWidth();

		int charHeight();

		int charDescent();

		int stringWidth(String text);
	}

	/**
	 * A font of the toolkit. Metrics come from the toolkit, and are measured when first asked
	 * for.
	 *
	 * @param <F> native font type of the toolkit
	 */
	public static class NativeFont<F> implements ManagedFont<F, F> {
		protected final UIToolkit<F, ?> toolkit;
		private final boolean supplemental;
		private final F font;
		private F bold, italic, boldItalic;
		private int charWidth = -1, charHeight, charDescent;

		public NativeFont(UIToolkit<F, ?> toolkit, boolean supplemental, F font) {
			this.toolkit = toolkit;
			this.supplemental = supplemental;
			this.font = font;
		}

		@Override
		public F font() {
			return font;
		}

		@Override
		public boolean soft() {
			return false;
		}

		public boolean supplemental() {
			return supplemental;
		}

		public FontSpec spec() {
			return toolkit.nativeFontToLocalFont(font);
		}

		public boolean canDisplay(int codepoint) {
			return toolkit.canDisplay(font, codepoint);
		}

		public F bold() {
			if (bold == null)
				bold = toolkit.derive(font, spec().getSize(), 1);
			return bold;
		}

		public F italic() {
			if (italic == null)
				italic = toolkit.derive(font, spec().getSize(), 2);
			return italic;
		}

		public F boldItalic() {
			if (boldItalic == null)
				boldItalic = toolkit.derive(font, spec().getSize(), 3);
			return boldItalic;
		}

		public NativeFont<F> derive(int size, int style) {
			return new NativeFont<>(toolkit, supplemental, toolkit.derive(font, size, style));
		}

		@Override
		public int stringWidth(String text) {
			/* The toolkit measures in cells, a negative width means it cannot measure */
			int cells = toolkit.stringWidth(font, text);
			return charWidth() * (cells < 0 ? Character.codePointCount(text, 0, text.length()) : cells);
		}

		@Override
		public int charWidth() {
			measure();
			return charWidth;
		}

		@Override
		public int charHeight() {
			measure();
			return charHeight;
		}

		@Override
		public int charDescent() {
			measure();
			return charDescent;
		}

		@Override
		public String toString() {
			return "NativeFont [spec=" + spec() + ", supplemental=" + supplemental + "]";
		}

		private void measure() {
			if (charWidth == -1) {
				charHeight = toolkit.charHeight(font);
				charDescent = toolkit.charDescent(font);
				charWidth = toolkit.charWidth(font);
			}
		}
	}

	/**
	 * Builds a font manager whose default font is the toolkit's default font.
	 *
	 * @param <F> native font type of the toolkit
	 */
	public static class Builder<F> {
		private final UIToolkit<F, ?> toolkit;

		public Builder(UIToolkit<F, ?> toolkit) {
			this.toolkit = toolkit;
		}

		public FontManager<F> build() {
			return new FontManager<>(this);
		}
	}

	/**
	 * A soft font as painted in the cells of the default font.
	 */
	private final class SoftManagedFont implements ManagedFont<F, SoftFont> {
		private final SoftFont font;

		SoftManagedFont(SoftFont font) {
			this.font = font;
		}

		@Override
		public SoftFont font() {
			return font;
		}

		@Override
		public boolean soft() {
			return true;
		}

		@Override
		public int charWidth() {
			return defaultFont.charWidth();
		}

		@Override
		public int charHeight() {
			return defaultFont.charHeight();
		}

		@Override
		public int charDescent() {
			return defaultFont.charDescent();
		}

		@Override
		public int stringWidth(String text) {
			return charWidth() * Character.codePointCount(text, 0, text.length());
		}
	}

	private final UIToolkit<F, ?> toolkit;
	private final List<NativeFont<F>> fonts = new ArrayList<>();
	private final List<NativeFont<F>> supplementals = new ArrayList<>();
	private final Map<String, SoftManagedFont> softFonts = new LinkedHashMap<>();
	private NativeFont<F> defaultFont;

	private FontManager(Builder<F> builder) {
		toolkit = builder.toolkit;
		defaultFont = new NativeFont<>(toolkit, false, toolkit.getFont(toolkit.getDefaultFontName(), DEFAULT_SIZE));
	}

	/**
	 * Add a font. A supplemental font supplies glyphs the default font cannot display, any
	 * other font becomes the default.
	 *
	 * @param font font
	 */
	public synchronized void addFont(NativeFont<F> font) {
		if (font.supplemental()) {
			supplementals.add(font.derive(defaultFont.spec().getSize(), 0));
		} else {
			fonts.add(font);
			setDefault(font);
		}
	}

	public synchronized NativeFont<F> getDefault() {
		return defaultFont;
	}

	/**
	 * Make a font the default, an added font of the same name if there is one, otherwise the
	 * toolkit's font.
	 *
	 * @param spec font
	 */
	public synchronized void setDefault(FontSpec spec) {
		var added = fonts.stream().filter(f -> f.spec().getName().equals(spec.getName())).findFirst();
		setDefault(added.isPresent() ? added.get().derive(spec.getSize(), spec.getStyle())
				: new NativeFont<>(toolkit, false, toolkit.localFontToNativeFont(spec)));
	}

	/**
	 * Get the font that paints a code point: a soft font holding it, the default font if it can
	 * display it, else the first supplemental font that can, else the default font.
	 *
	 * @param codepoint code point
	 * @return font
	 */
	public synchronized ManagedFont<?, ?> resolve(int codepoint) {
		for (var sf : softFonts.values()) {
			if (sf.font.contains(codepoint))
				return sf;
		}
		if (!defaultFont.canDisplay(codepoint)) {
			for (var f : supplementals) {
				if (f.canDisplay(codepoint))
					return f;
			}
		}
		return defaultFont;
	}

	/**
	 * Get how many cells a code point takes in the font that paints it.
	 *
	 * @param codepoint code point
	 * @return cells
	 */
	@SuppressWarnings("unchecked")
	public int getCharacterPoints(int codepoint) {
		var f = resolve(codepoint);
		return f.soft() ? 1 : toolkit.getCharacterPoints(((NativeFont<F>) f).font(), codepoint);
	}

	/**
	 * Derive the default font at the largest size whose cell fits the given cell size.
	 *
	 * @param width cell width
	 * @param height cell height
	 */
	public synchronized void resizeFont(int width, int height) {
		var spec = defaultFont.spec();
		int size = Math.max(1, (int) (spec.getSize() * Math.min((double) width / Math.max(1, defaultFont.charWidth()),
				(double) height / Math.max(1, defaultFont.charHeight()))));
		var fnt = defaultFont.derive(size, spec.getStyle());
		while (size > 1 && (fnt.charWidth() > width || fnt.charHeight() > height))
			fnt = defaultFont.derive(--size, spec.getStyle());
		while (true) {
			var bigger = defaultFont.derive(size + 1, spec.getStyle());
			if (bigger.charWidth() > width || bigger.charHeight() > height)
				break;
			fnt = bigger;
			size++;
		}
		setDefault(fnt);
	}

	/**
	 * Load a soft font from a DECDLD sequence, <code>DCS Pfn;Pcn;Pe;Pcmw;Pw;Pt;Pcmh;Pcss {
	 * Dscs Sxbp1;Sxbp2;... ST</code>.
	 *
	 * @param params numeric parameters (missing ones are 0)
	 * @param data everything after the '{' up to ST, starting with the Dscs
	 * @return soft font the glyphs were loaded into
	 */
	public synchronized SoftFont loadSoftFont(int[] params, String data) {
		int pcn = param(params, 1), pe = param(params, 2), pcmw = param(params, 3), pcmh = param(params, 6);
		/* Pcmw 2 to 4 are the VT220 5x10, 6x10 and 7x10 matrices */
		int width = pcmw == 0 ? 10 : (pcmw < 5 ? pcmw + 3 : pcmw);
		int height = pcmw > 1 && pcmw < 5 ? 10 : (pcmh == 0 ? 16 : pcmh);
		/* Dscs is any intermediates (0x20 to 0x2F) and a final character */
		int i = 0;
		while (i < data.length() && data.charAt(i) < 0x30)
			i++;
		var dscs = data.substring(0, Math.min(data.length(), i + 1));
		if (pe == 2)
			softFonts.clear();
		var was = softFonts.get(dscs);
		var font = was == null ? null : was.font;
		if (font == null || pe == 0 || !font.sameMatrix(width, height)) {
			font = new SoftFont(was == null ? 0xE000 + 0x80 * softFonts.size() : font.base(), width, height);
			softFonts.put(dscs, new SoftManagedFont(font));
		}
		font.load(pcn, data.substring(dscs.length()));
		return font;
	}

	/**
	 * Get the soft font loaded for a character set designation (Dscs).
	 *
	 * @param dscs designation, e.g. <code>" @"</code>
	 * @return soft font or <code>null</code> if none is loaded
	 */
	public synchronized SoftFont getSoftFont(String dscs) {
		var sf = softFonts.get(dscs);
		return sf == null ? null : sf.font;
	}

	private void setDefault(NativeFont<F> font) {
		defaultFont = font;
		supplementals.replaceAll(f -> f.derive(font.spec().getSize(), 0));
	}

	private static int param(int[] params, int idx) {
		return idx < params.length ? params[idx] : 0;
	}
}
