package com.sshtools.terminal.emulation.images;

/**
 * Formats of transmitted image data, with the code of the <code>f</code> key.
 */
public enum ImageType {
	/**
	 * 3 bytes per pixel
	 */
	RGB(24),
	/**
	 * 4 bytes per pixel
	 */
	RGBA(32),
	/**
	 * PNG file data
	 */
	PNG(100);

	private final int code;

	ImageType(int code) {
		this.code = code;
	}

	static ImageType fromCode(int code) {
		for (var t : values()) {
			if (t.code == code)
				return t;
		}
		throw new IllegalArgumentException("Unknown image format " + code + ".");
	}
}
