package com.sshtools.terminal.emulation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The colours of a viewport (defaults, cursor, selection, bold, inverse and the 256 colour
 * palette), and the decoding of the cell attribute bits the emulator writes.
 * <p>
 * A cell's foreground, background and underline ints hold a palette index when the matching
 * COLOR bit is set, or <code>0xRRGGBB</code> when the matching RGB bit is set.
 */
public class Colors {
	public final static int BOLD = 0x1;
	public final static int UNDERLINE = 0x2;
	public final static int INVERT = 0x4;
	public final static int LOW = 0x8;
	public final static int COLOR_BG = 0x10;
	public final static int COLOR_FG = 0x20;
	public final static int RGB_BG = 0x40;
	public final static int RGB_FG = 0x80;
	public final static int BLINK = 0x100;
	public final static int ITALIC = 0x200;
	public final static int STRIKETHROUGH = 0x400;
	public final static int INVISIBLE = 0x800;
	public final static int DOUBLE_UNDERLINE = 0x4000;
	public final static int CURLY_UNDERLINE = 0x8000;
	public final static int COLOR_UL = 0x10000;
	public final static int RGB_UL = 0x20000;
	public final static int DOTTED_UNDERLINE = 0x40000;
	public final static int DASHED_UNDERLINE = 0x80000;
	public final static int ANY_UNDERLINE = UNDERLINE | DOUBLE_UNDERLINE | CURLY_UNDERLINE | DOTTED_UNDERLINE
			| DASHED_UNDERLINE;

	/**
	 * What changed.
	 */
	public enum Type {
		FG, BG, CURSOR, MOUSE, BOLD, INVERT, PALETTE, ALL
	}

	public interface Listener {
		void changed(Type type, Colors colors);
	}

	private final static int[] ANSI = { 0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd,
			0xe5e5e5, 0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff };

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private VDUColor fg, bg, cursorFG, cursorBG, mouseFG, mouseBG, bold, invert;
	private final VDUColor[] palette = new VDUColor[256];

	public Colors() {
		init();
	}

	/**
	 * A copy of the colours (without the listeners).
	 */
	public Colors(Colors other) {
		fg = other.fg;
		bg = other.bg;
		cursorFG = other.cursorFG;
		cursorBG = other.cursorBG;
		mouseFG = other.mouseFG;
		mouseBG = other.mouseBG;
		bold = other.bold;
		invert = other.invert;
		System.arraycopy(other.palette, 0, palette, 0, palette.length);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Back to the default colours.
	 */
	public void reset() {
		init();
		fire(Type.ALL);
	}

	public VDUColor getFG() {
		return fg;
	}

	public void setFG(VDUColor fg) {
		this.fg = fg;
		fire(Type.FG);
	}

	public VDUColor getBG() {
		return bg;
	}

	public void setBG(VDUColor bg) {
		this.bg = bg;
		fire(Type.BG);
	}

	public VDUColor getCursorFG() {
		return cursorFG;
	}

	public void setCursorFG(VDUColor cursorFG) {
		this.cursorFG = cursorFG;
		fire(Type.CURSOR);
	}

	public VDUColor getCursorBG() {
		return cursorBG;
	}

	public void setCursorBG(VDUColor cursorBG) {
		this.cursorBG = cursorBG;
		fire(Type.CURSOR);
	}

	public VDUColor getMouseFG() {
		return mouseFG;
	}

	public void setMouseFG(VDUColor mouseFG) {
		this.mouseFG = mouseFG;
		fire(Type.MOUSE);
	}

	public VDUColor getMouseBG() {
		return mouseBG;
	}

	public void setMouseBG(VDUColor mouseBG) {
		this.mouseBG = mouseBG;
		fire(Type.MOUSE);
	}

	/**
	 * The colour bold text is drawn in, or <code>null</code> to keep its own colour.
	 */
	public VDUColor getBold() {
		return bold;
	}

	public void setBold(VDUColor bold) {
		this.bold = bold;
		fire(Type.BOLD);
	}

	/**
	 * The background of inverse text, or <code>null</code> to swap foreground and background.
	 */
	public VDUColor getInvert() {
		return invert;
	}

	public void setInvert(VDUColor invert) {
		this.invert = invert;
		fire(Type.INVERT);
	}

	public VDUColor getPalette(int index) {
		return palette[index & 0xff];
	}

	public void setPalette(int index, VDUColor color) {
		palette[index & 0xff] = color;
		fire(Type.PALETTE);
	}

	public VDUColor decodeFG(int attr, int value) {
		return (attr & RGB_FG) != 0 ? new VDUColor(value) : (attr & COLOR_FG) != 0 ? getPalette(value) : fg;
	}

	public VDUColor decodeBG(int attr, int value) {
		return (attr & RGB_BG) != 0 ? new VDUColor(value) : (attr & COLOR_BG) != 0 ? getPalette(value) : bg;
	}

	/**
	 * The underline colour, or <code>null</code> when the underline takes the foreground colour.
	 */
	public VDUColor decodeUL(int attr, int value) {
		return (attr & RGB_UL) != 0 ? new VDUColor(value) : (attr & COLOR_UL) != 0 ? getPalette(value) : null;
	}

	public boolean decodeBold(int attr) {
		return (attr & BOLD) != 0;
	}

	public boolean decodeItalic(int attr) {
		return (attr & ITALIC) != 0;
	}

	public boolean decodeBlink(int attr) {
		return (attr & BLINK) != 0;
	}

	public boolean decodeStrikethrough(int attr) {
		return (attr & STRIKETHROUGH) != 0;
	}

	public boolean decodeUnderline(int attr) {
		return (attr & ANY_UNDERLINE) != 0;
	}

	private void init() {
		fg = new VDUColor(ANSI[7]);
		bg = VDUColor.BLACK;
		cursorFG = VDUColor.BLACK;
		cursorBG = VDUColor.WHITE;
		mouseFG = VDUColor.BLACK;
		mouseBG = new VDUColor(0xa0a0ff);
		bold = null;
		invert = null;
		for (var i = 0; i < 256; i++) {
			if (i < 16)
				palette[i] = new VDUColor(ANSI[i]);
			else if (i < 232) {
				var c = i - 16;
				palette[i] = new VDUColor(level(c / 36), level(c / 6 % 6), level(c % 6));
			} else {
				var g = 8 + (i - 232) * 10;
				palette[i] = new VDUColor(g, g, g);
			}
		}
	}

	private static int level(int n) {
		return n == 0 ? 0 : 55 + n * 40;
	}

	private void fire(Type type) {
		listeners.forEach(l -> l.changed(type, this));
	}
}
