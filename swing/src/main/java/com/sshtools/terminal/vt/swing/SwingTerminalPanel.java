/*
 * Makes a Swing component that shows a terminal viewport. Painting, preferred size, fonts, images,
 * cursor, scrolling, mouse wheel, background and colours are all handed to a
 * CommonAWTTerminalSupport, which is built around this panel and an AWTToolkit. The panel itself
 * holds only the viewport and a window manager, both set by init, plus its own audio system. Until
 * init runs, getViewport and getWindowManager return null.
 */
package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.emulation.AudioSystem;
import com.sshtools.terminal.emulation.CursorStyle;
import com.sshtools.terminal.emulation.Modes;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.TerminalViewport;
import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.WindowManager;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;
import com.sshtools.terminal.emulation.images.ImageSupport;
import com.sshtools.terminal.vt.awt.AWTToolkit;
import com.sshtools.terminal.vt.commonawt.CommonAWTAudioSystem;
import com.sshtools.terminal.vt.commonawt.CommonAWTTerminalPanel;
import com.sshtools.terminal.vt.commonawt.CommonAWTTerminalSupport;
import com.sshtools.terminal.vt.commonawt.CommonAWTWindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

/**
 * A Swing component that shows a terminal viewport (usually the emulator) and passes key and
 * mouse events to it. The painting and event handling are shared with the AWT panel through
 * {@link CommonAWTTerminalSupport}.
 */
public class SwingTerminalPanel extends JComponent
		implements CommonAWTTerminalPanel<TerminalViewport<SwingTerminalPanel, ? extends Modes, ?>> {

	private static final long serialVersionUID = 1L;

	private final AWTToolkit toolkit = new AWTToolkit();
	/**
	 * Field initializers run in the order they are written, so toolkit must stay declared above
	 * support; otherwise support would receive null.
	 */
	private final CommonAWTTerminalSupport support = new CommonAWTTerminalSupport(this, toolkit);
	private final CommonAWTAudioSystem audio = new CommonAWTAudioSystem();
	private TerminalViewport<SwingTerminalPanel, ? extends Modes, ?> buffer;
	private WindowManager windowManager;

	@Override
	public void init(TerminalViewport<SwingTerminalPanel, ? extends Modes, ?> buffer) {
		this.buffer = buffer;
		support.init(buffer);
		windowManager = new CommonAWTWindowManager(this, buffer) {
		};
		// Each call to init turns system colours back on, overriding any earlier
		// setUseSystemColors(false).
		setUseSystemColors(true);
	}

	@Override
	public TerminalViewport<SwingTerminalPanel, ? extends Modes, ?> getViewport() {
		return buffer;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	@Override
	public Object getControl() {
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// super.paintComponent is not called, so the support draws everything the panel shows.
		support.paint(g);
	}

	@Override
	public Dimension getPreferredSize() {
		return support.getPreferredSize();
	}

	@Override
	public UIToolkit<Font, Color> getUIToolkit() {
		return toolkit;
	}

	@Override
	public FontManager<?> getFontManager() {
		return support.getFontManager();
	}

	@Override
	public ImageSupport<?> getImageSupport() {
		return support.getImageSupport();
	}

	@Override
	public WindowManager getWindowManager() {
		return windowManager;
	}

	@Override
	public AudioSystem getAudio() {
		return audio;
	}

	@Override
	public int getCharacterWidth() {
		return support.getCharacterWidth();
	}

	@Override
	public int getCharacterHeight() {
		return support.getCharacterHeight();
	}

	@Override
	public int getDisplayWidth() {
		// The display size is the component's size in pixels, which is zero until a layout has
		// sized it.
		return getWidth();
	}

	@Override
	public int getDisplayHeight() {
		return getHeight();
	}

	@Override
	public int getColumnForX(int x) {
		return support.getColumnForX(x);
	}

	@Override
	public int getRowForY(int y) {
		return support.getRowForY(y);
	}

	@Override
	public void focusTerminal() {
		// requestFocusInWindow can fail, for example when the window is not focused, and that
		// result is ignored.
		requestFocusInWindow();
	}

	@Override
	public CursorStyle getCursorStyle() {
		return support.getCursorStyle();
	}

	@Override
	public void setCursorStyle(CursorStyle cursorStyle) {
		support.setCursorStyle(cursorStyle);
	}

	@Override
	public ResizeStrategy getResizeStrategy() {
		return support.getResizeStrategy();
	}

	@Override
	public void setResizeStrategy(ResizeStrategy resizeStrategy) {
		support.setResizeStrategy(resizeStrategy);
	}

	@Override
	public VDUScrollBar<?> getScrollBar() {
		return support.getScrollBar();
	}

	@Override
	public void setScrollBar(VDUScrollBar<?> scrollBar) {
		support.setScrollBar(scrollBar);
	}

	@Override
	public int getMouseWheelIncrement() {
		return support.getMouseWheelIncrement();
	}

	@Override
	public void setMouseWheelIncrement(int mouseWheelIncrement) {
		support.setMouseWheelIncrement(mouseWheelIncrement);
	}

	@Override
	public boolean isAntialias() {
		return support.isAntialias();
	}

	@Override
	public void setAntialias(boolean antialias) {
		support.setAntialias(antialias);
	}

	@Override
	public boolean isEventsEnabled() {
		return support.isEventsEnabled();
	}

	@Override
	public void setEventsEnabled(boolean eventsEnabled) {
		support.setEventsEnabled(eventsEnabled);
	}

	@Override
	public void setAutoScroll(int direction, int delay, int x, int y) {
		support.setAutoScroll(direction, delay, x, y);
	}

	@Override
	public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
		support.setBackgroundImageType(backgroundImageType);
	}

	@Override
	public void setBackgroundImage(URL backgroundImage) {
		support.setBackgroundImage(backgroundImage);
	}

	@Override
	public void setTerminalFont(FontSpec font) {
		support.setTerminalFont(font);
	}

	@Override
	public boolean isUseSystemColors() {
		return support.isUseSystemColors();
	}

	@Override
	public void setUseSystemColors(boolean useSystemColors) {
		support.setUseSystemColors(useSystemColors);
	}

	@Override
	public Locale getKeyboardLanguage() {
		// The locale of the input method is returned, or null when the component has no input
		// context, such as before it is added to a container.
		return getInputContext() == null ? null : getInputContext().getLocale();
	}

	@Override
	public List<LockKey> getLockKeys() {
		return support.getLockKeys();
	}

	@Override
	public void close() {
		// Only the audio system is released here. The support, viewport and window manager are
		// left as they are.
		audio.close();
	}
}
