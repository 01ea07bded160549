/*
 * Holds a colour as four separate ints, with alpha set to an opaque 255 unless given. Equality and
 * hashing compare the packed RGB value plus alpha.
 */
package com.sshtools.terminal.emulation;

import java.util.Locale;

/**
 * A toolkit independent colour, 0-255 per channel.
 */
public class VDUColor {
	public final static VDUColor BLACK = new VDUColor(0, 0, 0);
	public final static VDUColor WHITE = new VDUColor(255, 255, 255);
	public final static VDUColor GREEN = new VDUColor(0, 255, 0);
	public final static VDUColor YELLOW = new VDUColor(255, 255, 0);

	private final int red, green, blue, alpha;

	public VDUColor(int red, int green, int blue) {
		this(red, green, blue, 255);
	}

	public VDUColor(int red, int green, int blue, int alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * A colour from <code>0xRRGGBB</code>.
	 */
	public VDUColor(int rgb) {
		// The shifts and masks drop any top byte, so 0xFF336699 gives red 0x33, green 0x66, blue
		// 0x99 and alpha 255.
		this(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff);
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int getAlpha() {
		return alpha;
	}

	public float getAlphaRatio() {
		return alpha / 255f;
	}

	public int getRGB() {
		return red << 16 | green << 8 | blue;
	}

	public String toCSSRGBA() {
		// Locale.ROOT keeps the decimal point a dot, and alpha 128 prints as 0.502.
		return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", red, green, blue, getAlphaRatio());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VDUColor && ((VDUColor) obj).getRGB() == getRGB()
				&& ((VDUColor) obj).alpha == alpha;
	}

	@Override
	public int hashCode() {
		return getRGB() * 31 + alpha;
	}

	@Override
	public String toString() {
		return toCSSRGBA();
	}
}
