package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.fonts.FontSpec;

import java.io.IOException;

/**
 * What the emulator and font code need from a user interface toolkit.
 *
 * @param <F> native font type
 * @param <C> native colour type
 */
public interface UIToolkit<F, C> {
	void runOnToolkitThread(Runnable runnable);

	boolean isOnToolkitThread();

	/**
	 * Run now when on the toolkit thread, else queue it there.
	 */
	default void maybeRunOnToolkitThread(Runnable runnable) {
		if (isOnToolkitThread())
			runnable.run();
		else
			runOnToolkitThread(runnable);
	}

	String getClipboardContent();

	F loadFont(String name, String resource, int defaultFontSize) throws IOException;

	String getDefaultFontName();

	F getFont(String name, int defaultPointSize);

	boolean canDisplay(int codepoint, F font);

	boolean canDisplay(F font, int codepoint);

	FontSpec[] getFonts();

	VDUColor nativeColorToLocalColor(C color);

	C localColorToNativeColor(VDUColor color);

	FontSpec nativeFontToLocalFont(F font);

	F localFontToNativeFont(FontSpec font);

	/**
	 * A font of another size and style (1 bold, 2 italic, 3 both).
	 */
	F derive(F font, int size, int style);

	int getCharacterPoints(F font, int codepoint);

	int stringWidth(F font, String str);

	int charWidth(F font);

	int charHeight(F font);

	int charDescent(F font);

	boolean isPointerShapeSupported(PointerShape shape);
}
