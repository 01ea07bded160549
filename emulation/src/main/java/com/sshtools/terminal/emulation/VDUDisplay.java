package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;
import com.sshtools.terminal.emulation.images.ImageSupport;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * A toolkit component that shows a viewport and feeds it keyboard and mouse input.
 *
 * @param <V> viewport type
 */
public interface VDUDisplay<V extends Viewport<?, ?>> extends AutoCloseable {

	public enum BackgroundImageType {
		NONE, FILL, CENTERED, SCALED, TILED
	}

	public enum LockKey {
		SCROLL_LOCK, NUM_LOCK, CAPS_LOC
	}

	void init(V viewport);

	V getViewport();

	Object getControl();

	UIToolkit<?, ?> getUIToolkit();

	FontManager<?> getFontManager();

	ImageSupport<?> getImageSupport();

	WindowManager getWindowManager();

	AudioSystem getAudio();

	int getCharacterWidth();

	int getCharacterHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	int getColumnForX(int x);

	int getRowForY(int y);

	void focusTerminal();

	CursorStyle getCursorStyle();

	void setCursorStyle(CursorStyle cursorStyle);

	ResizeStrategy getResizeStrategy();

	void setResizeStrategy(ResizeStrategy resizeStrategy);

	VDUScrollBar<?> getScrollBar();

	void setScrollBar(VDUScrollBar<?> scrollBar);

	int getMouseWheelIncrement();

	void setMouseWheelIncrement(int mouseWheelIncrement);

	boolean isAntialias();

	void setAntialias(boolean antialias);

	void setAutoScroll(int direction, int delay, int x, int y);

	void setBackgroundImageType(BackgroundImageType backgroundImageType);

	void setBackgroundImage(URL backgroundImage);

	void setTerminalFont(FontSpec font);

	Locale getKeyboardLanguage();

	List<LockKey> getLockKeys();

	@Override
	void close();

	/**
	 * Whether key and mouse events reach the emulator. Displays that cannot turn them off
	 * always pass them on.
	 */
	default boolean isEventsEnabled() {
		return true;
	}

	default void setEventsEnabled(boolean eventsEnabled) {
		throw new UnsupportedOperationException("This display always passes events on.");
	}

	/**
	 * Whether the display takes its colours from the system rather than the viewport defaults.
	 * Displays without system colours keep the viewport defaults.
	 */
	default boolean isUseSystemColors() {
		return false;
	}

	default void setUseSystemColors(boolean useSystemColors) {
		getViewport().getColors().reset();
	}

	/**
	 * Paint everything again.
	 */
	default void redisplay() {
		var vp = getViewport();
		if (vp instanceof TerminalViewport)
			((TerminalViewport<?, ?, ?>) vp).redisplay();
	}

	default void setCursorBlink(boolean cursorBlink) {
		getViewport().getModes().setCursorBlink(cursorBlink);
		redisplay();
	}

	default void setDefaultForeground(VDUColor color) {
		getViewport().getColors().setFG(color);
	}

	default void setDefaultBackground(VDUColor color) {
		getViewport().getColors().setBG(color);
	}

	default void setCursorColors(VDUColor foreground, VDUColor background) {
		getViewport().getColors().setCursorFG(foreground);
		getViewport().getColors().setCursorBG(background);
	}

	/**
	 * The number of cells a code point takes: 2 for wide characters, 0 for the filler cell that
	 * follows a wide character (code point 0).
	 */
	default int getCharacterColumns(int codepoint) {
		return Math.max(0, WCWidth.mk_wcwidth(codepoint));
	}
}
