package com.sshtools.terminal.emulation;

/**
 * The number of terminal cells a code point takes, after Markus Kuhn's public domain
 * <code>wcwidth</code>: -1 for control characters, 0 for NUL, combining and zero width
 * characters, 2 for East Asian wide and full width characters and emoji, else 1.
 */
public final class WCWidth {
	private WCWidth() {
	}

	public static int mk_wcwidth(int ucs) {
		if (ucs == 0)
			return 0;
		if (ucs < 32 || (ucs >= 0x7f && ucs < 0xa0))
			return -1;
		var t = Character.getType(ucs);
		if (t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
				|| (t == Character.FORMAT && ucs != 0xad) || (ucs >= 0x1160 && ucs <= 0x11ff) || ucs == 0x200b)
			return 0;
		return ucs >= 0x1100 && (ucs <= 0x115f || ucs == 0x2329 || ucs == 0x232a
				|| (ucs >= 0x2e80 && ucs <= 0xa4cf && ucs != 0x303f) || (ucs >= 0xac00 && ucs <= 0xd7a3)
				|| (ucs >= 0xf900 && ucs <= 0xfaff) || (ucs >= 0xfe10 && ucs <= 0xfe19)
				|| (ucs >= 0xfe30 && ucs <= 0xfe6f) || (ucs >= 0xff00 && ucs <= 0xff60)
				|| (ucs >= 0xffe0 && ucs <= 0xffe6) || (ucs >= 0x1f300 && ucs <= 0x1f64f)
				|| (ucs >= 0x1f680 && ucs <= 0x1f6ff) || (ucs >= 0x1f900 && ucs <= 0x1f9ff)
				|| (ucs >= 0x20000 && ucs <= 0x2fffd) || (ucs >= 0x30000 && ucs <= 0x3fffd)) ? 2 : 1;
	}
}
