package com.sshtools.terminal.emulation.images;

/**
 * How image data reaches the terminal, with the code of the <code>t</code> key.
 */
public enum TransmissionMedia {
	/**
	 * Base64 encoded in the escape sequence itself, possibly in chunks
	 */
	DIRECT('d');

	private final char code;

	TransmissionMedia(char code) {
		this.code = code;
	}

	static TransmissionMedia fromCode(char code) {
		for (var t : values()) {
			if (t.code == code)
				return t;
		}
		throw new IllegalArgumentException("Unsupported transmission medium " + code + ".");
	}
}
