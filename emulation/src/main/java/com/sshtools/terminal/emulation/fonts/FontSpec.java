package com.sshtools.terminal.emulation.fonts;

/**
 * A toolkit independent description of a font: its name, style bits (1 is bold, 2 is italic) and
 * point size.
 */
public final class FontSpec {
	private final String name;
	private final int style;
	private final int size;

	public FontSpec(String name, int style, int size) {
		this.name = name;
		this.style = style;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getStyle() {
		return style;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return (style & 1) != 0;
	}

	public boolean isItalic() {
		return (style & 2) != 0;
	}

	@Override
	public String toString() {
		return "FontSpec [name=" + name + ", style=" + style + ", size=" + size + "]";
	}
}
