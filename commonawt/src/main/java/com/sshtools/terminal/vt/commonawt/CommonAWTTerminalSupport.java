/*
 * Keeps an off-screen copy of the terminal screen up to date and turns AWT input into terminal
 * input for the AWT and Swing panels. Viewport listeners call redraw, which folds any number of
 * requests into one doRedraw on the event thread; doRedraw copies the viewport under the buffer
 * lock, paints the copy into the backing store and asks for a repaint, and paint then draws the
 * stored image. Key and mouse events are offered to the viewport's input first, and only otherwise
 * drive local selection and scrolling. The scroll bar and the window base follow each other, with
 * a flag stopping the echo. init must be called before most methods, which use the viewport.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.Colors;
import com.sshtools.terminal.emulation.CursorStyle;
import com.sshtools.terminal.emulation.Page;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.TerminalViewport;
import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay.BackgroundImageType;
import com.sshtools.terminal.emulation.VDUDisplay.LockKey;
import com.sshtools.terminal.emulation.VDUInput;
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.buffer.LineData;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.events.PointerShapeListener;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontManager.ManagedFont;
import com.sshtools.terminal.emulation.fonts.FontManager.NativeFont;
import com.sshtools.terminal.emulation.fonts.FontSpec;
import com.sshtools.terminal.emulation.fonts.SoftFont;
import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.util.Cell;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.nio.CharBuffer;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The work shared by the AWT and Swing terminal panels: painting a copy of the viewport into a
 * {@link BackingStore}, turning AWT key and mouse events into {@link VDUInput} calls, selection,
 * scrolling and resizing by the {@link ResizeStrategy}. The panel is the AWT {@link Component}
 * the events come from and the image is shown on.
 */
public class CommonAWTTerminalSupport
		implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener, ScrollListener,
		PointerShapeListener {

	final static Logger LOG = LoggerFactory.getLogger(CommonAWTTerminalSupport.class);

	/**
	 * Keys with a terminal meaning; a key code found here is sent when pressed, and any other key
	 * is sent as its typed character.
	 */
	static final Map<Integer, VDUKeyEvent> KEYS = new HashMap<>();

	static {
		// Entries alternate between an AWT key code and its terminal key.
		Object[] k = { KeyEvent.VK_ENTER, VDUKeyEvent.ENTER, KeyEvent.VK_TAB, VDUKeyEvent.TAB,
				KeyEvent.VK_BACK_SPACE, VDUKeyEvent.BACK_SPACE, KeyEvent.VK_ESCAPE, VDUKeyEvent.ESCAPE,
				KeyEvent.VK_DELETE, VDUKeyEvent.DELETE, KeyEvent.VK_UP, VDUKeyEvent.UP, KeyEvent.VK_DOWN,
				VDUKeyEvent.DOWN, KeyEvent.VK_LEFT, VDUKeyEvent.LEFT, KeyEvent.VK_RIGHT, VDUKeyEvent.RIGHT,
				KeyEvent.VK_PAGE_UP, VDUKeyEvent.PAGE_UP, KeyEvent.VK_PAGE_DOWN, VDUKeyEvent.PAGE_DOWN,
				KeyEvent.VK_HOME, VDUKeyEvent.HOME, KeyEvent.VK_END, VDUKeyEvent.END, KeyEvent.VK_INSERT,
				VDUKeyEvent.INSERT, KeyEvent.VK_F1, VDUKeyEvent.F1, KeyEvent.VK_F2, VDUKeyEvent.F2,
				KeyEvent.VK_F3, VDUKeyEvent.F3, KeyEvent.VK_F4, VDUKeyEvent.F4, KeyEvent.VK_F5, VDUKeyEvent.F5,
				KeyEvent.VK_F6, VDUKeyEvent.F6, KeyEvent.VK_F7, VDUKeyEvent.F7, KeyEvent.VK_F8, VDUKeyEvent.F8,
				KeyEvent.VK_F9, VDUKeyEvent.F9, KeyEvent.VK_F10, VDUKeyEvent.F10, KeyEvent.VK_F11,
				VDUKeyEvent.F11, KeyEvent.VK_F12, VDUKeyEvent.F12 };
		// Stepping by two pairs each code with the entry after it, for example VK_ENTER with
		// ENTER.
		for (int i = 0; i < k.length; i += 2)
			KEYS.put((Integer) k[i], (VDUKeyEvent) k[i + 1]);
	}

	private final Component panel;
	private final UIToolkit<Font, Color> toolkit;
	private final FontManager<Font> fontManager;
	private final BackingStore backingStore;
	private final CommonAWTImageSupport imageSupport = new CommonAWTImageSupport();
	/**
	 * Null until init; event handlers check for this and do nothing.
	 */
	private TerminalViewport<?, ?, ?> buffer;
	private VDUScrollBar<?> scrollBar;
	private ResizeStrategy resizeStrategy = ResizeStrategy.NONE;
	private CursorStyle cursorStyle = CursorStyle.BLOCK;
	private int mouseWheelIncrement = 3;
	private boolean antialias = true;
	private boolean useSystemColors;
	private boolean eventsEnabled = true;
	/**
	 * True while the scroll bar is being set from the viewport, so scrollEvent ignores the change
	 * it causes instead of setting the window base back.
	 */
	private boolean adjustingWindowBase;
	private boolean selecting;
	/**
	 * Remembers whether the last key press was a mapped key, so keyTyped drops the character that
	 * follows it; Enter is then sent once as ENTER and not again as a newline.
	 */
	private boolean pressedWasKey;
	/**
	 * Read and written only while holding this object's lock.
	 */
	private boolean redrawPending;
	/**
	 * The press that starts a drag; its cell anchors the selection. Cleared on release.
	 */
	private MouseEvent mouseDown;
	/**
	 * At most one auto scroll timer runs; a new one stops the old.
	 */
	private Timer scrollTimer;

	/**
	 * Constructor
	 * 
	 * @param panel   the panel, which must be both an AWT {@link Component} and a
	 *                {@link CommonAWTTerminalPanel}
	 * @param toolkit toolkit
	 */
	public CommonAWTTerminalSupport(CommonAWTTerminalPanel<?> panel, UIToolkit<Font, Color> toolkit) {
		// The panel must also be an AWT component, or this cast fails.
		this.panel = (Component) panel;
		this.toolkit = toolkit;
		this.fontManager = new FontManager.Builder<Font>(toolkit).build();
		this.backingStore = new BackingStore(panel);
		this.panel.setFocusable(true);
		// Without this Tab would move the focus instead of reaching keyPressed.
		this.panel.setFocusTraversalKeysEnabled(false);
		this.panel.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		this.panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Each resize refits the screen or the font to the new size.
				recalculateFontAndDisplaySize();
			}
		});
		this.panel.addKeyListener(this);
		this.panel.addMouseListener(this);
		this.panel.addMouseMotionListener(this);
		this.panel.addMouseWheelListener(this);
	}

	/**
	 * Attach the panel to a viewport (usually the emulator).
	 * 
	 * @param buffer viewport
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void init(TerminalViewport<?, ?, ?> buffer) {
		this.buffer = buffer;
		buffer.clearSelection();
		((TerminalViewport) buffer).setDisplay((CommonAWTTerminalPanel<?>) panel);
		buffer.setCursorDisplayPosition(0, 0);
		buffer.getPointerShapes().addPointerShapeListener(this);
		buffer.getColors().addListener((type, cols) -> colorsChanged());
		// Runs on the event thread; the window is packed only for a size change from the remote
		// side under the SCREEN strategy, since other changes already follow the panel's size.
		buffer.addResizeListener((term, cols, rows, remote) -> EventQueue.invokeLater(() -> {
			if (remote && resizeStrategy == ResizeStrategy.SCREEN) {
				/* The remote side changed the size, so make the window fit the new screen */
				Window w = SwingUtilities.getWindowAncestor(panel);
				panel.invalidate();
				if (w != null)
					w.pack();
			}
		}));
		buffer.addTerminalBufferListener(new ViewportListener() {
			public void characterBufferChanged(ViewportEvent event) {
				redraw();
			}

			public void colorsChanged(ViewportEvent event) {
				CommonAWTTerminalSupport.this.colorsChanged();
			}

			public void selectionChanged(Cell start, Cell end, Cell point, ViewportEvent event) {
				redraw();
			}

			public void windowBaseChanged(int windowBase, ViewportEvent event) {
				// The scroll range is at least one screen. For example 24 rows and 124 buffer
				// lines give values 100, 24, 0 and 124 at window base 100.
				int max = Math.max(buffer.getRows(), buffer.getPage().data().getLimit());
				int rows = buffer.getRows();
				// The range and rows are read before the hand off, so the bar gets the values
				// current when the base changed.
				EventQueue.invokeLater(() -> {
					adjustingWindowBase = true;
					try {
						if (scrollBar != null)
							scrollBar.setValues(windowBase, rows, 0, max);
					} finally {
						adjustingWindowBase = false;
					}
				});
				redraw();
			}
		});
		// Applies the viewport's colours once now, before any change event.
		colorsChanged();
	}

	public TerminalViewport<?, ?, ?> getViewport() {
		return buffer;
	}

	public FontManager<Font> getFontManager() {
		return fontManager;
	}

	public CommonAWTImageSupport getImageSupport() {
		return imageSupport;
	}

	public BackingStore getBackingStore() {
		return backingStore;
	}

	public int getCharacterWidth() {
		return fontManager.getDefault().charWidth();
	}

	public int getCharacterHeight() {
		return fontManager.getDefault().charHeight();
	}

	public int getColumnForX(int x) {
		// Integer division, so with 8 pixel cells an x of 20 is column 2.
		return x / getCharacterWidth();
	}

	public int getRowForY(int y) {
		// The result is a buffer row, not a screen row: with 16 pixel rows, y 40 at window base
		// 100 gives 102.
		return y / getCharacterHeight() + buffer.getPage().windowBase();
	}

	public Dimension getPreferredSize() {
		// Before init there is no screen size, so a fixed 640 by 480 is asked for; otherwise each
		// side is at least one pixel.
		return buffer == null ? new Dimension(640, 480)
				: new Dimension(Math.max(1, buffer.getColumns() * getCharacterWidth()),
						Math.max(1, buffer.getRows() * getCharacterHeight()));
	}

	public ResizeStrategy getResizeStrategy() {
		return resizeStrategy;
	}

	public void setResizeStrategy(ResizeStrategy resizeStrategy) {
		this.resizeStrategy = resizeStrategy;
		recalculateFontAndDisplaySize();
	}

	public CursorStyle getCursorStyle() {
		return cursorStyle;
	}

	public void setCursorStyle(CursorStyle cursorStyle) {
		this.cursorStyle = cursorStyle;
		redraw();
	}

	public int getMouseWheelIncrement() {
		return mouseWheelIncrement;
	}

	public void setMouseWheelIncrement(int mouseWheelIncrement) {
		this.mouseWheelIncrement = mouseWheelIncrement;
	}

	public boolean isAntialias() {
		return antialias;
	}

	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
		redraw();
	}

	public boolean isEventsEnabled() {
		return eventsEnabled;
	}

	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
		backingStore.setBackgroundImageType(backgroundImageType);
		redraw();
	}

	public void setBackgroundImage(URL backgroundImage) {
		// A null URL removes the image; otherwise the toolkit loads it in the background.
		backingStore.setBackgroundImage(backgroundImage == null ? null : Toolkit.getDefaultToolkit().getImage(backgroundImage));
		redraw();
	}

	public void setTerminalFont(FontSpec font) {
		fontManager.setDefault(font);
		recalculateFontAndDisplaySize();
		// Invalidating makes layout ask again for the preferred size, which depends on the font's
		// cell size.
		panel.invalidate();
	}

	public boolean isUseSystemColors() {
		return useSystemColors;
	}

	/**
	 * Use the desktop's text colours (and its selection colours), or the emulator's own.
	 * 
	 * @param useSystemColors use system colours
	 */
	public void setUseSystemColors(boolean useSystemColors) {
		// Only a change does anything; because the field starts false, the first call with true
		// applies the desktop colours. The viewport must be set, as its lock is taken here.
		if (useSystemColors != this.useSystemColors) {
			this.useSystemColors = useSystemColors;
			synchronized (buffer.getBufferLock()) {
				Colors colors = buffer.getColors();
				// Reset first so that turning system colours off brings back the emulator's own
				// colours.
				colors.reset();
				if (useSystemColors) {
					colors.setBG(toolkit.nativeColorToLocalColor(SystemColor.text));
					colors.setFG(toolkit.nativeColorToLocalColor(SystemColor.textText));
					colors.setMouseBG(toolkit.nativeColorToLocalColor(SystemColor.textHighlight));
					colors.setMouseFG(toolkit.nativeColorToLocalColor(SystemColor.textHighlightText));
					// The cursor swaps the text colours, so a block cursor shows as reversed text.
					colors.setCursorBG(toolkit.nativeColorToLocalColor(SystemColor.textText));
					colors.setCursorFG(toolkit.nativeColorToLocalColor(SystemColor.text));
				}
			}
		}
	}

	public List<LockKey> getLockKeys() {
		List<LockKey> l = new ArrayList<>();
		// The order matters: the code at index i maps to the LockKey constant at index i.
		int[] codes = { KeyEvent.VK_SCROLL_LOCK, KeyEvent.VK_NUM_LOCK, KeyEvent.VK_CAPS_LOCK };
		for (int i = 0; i < codes.length; i++) {
			try {
				// Platforms that cannot report a lock key throw here; that key is then left out of
				// the list.
				if (Toolkit.getDefaultToolkit().getLockingKeyState(codes[i]))
					l.add(LockKey.values()[i]);
			} catch (UnsupportedOperationException uoe) {
				/* This platform cannot tell */
			}
		}
		return l;
	}

	public VDUScrollBar<?> getScrollBar() {
		return scrollBar;
	}

	public void setScrollBar(VDUScrollBar<?> scrollBar) {
		// The old bar stops feeding scroll events before the new one takes over.
		if (this.scrollBar != null)
			this.scrollBar.removeScrollListener(this);
		this.scrollBar = scrollBar;
		if (scrollBar != null) {
			// A new bar is set to the current position at once instead of waiting for the next
			// window base change.
			if (buffer != null)
				scrollBar.setValues(buffer.getPage().windowBase(), buffer.getRows(), 0,
						Math.max(buffer.getRows(), buffer.getPage().data().getLimit()));
			scrollBar.addScrollListener(this);
		}
	}

	@Override
	public void scrollEvent(ScrollEvent evt) {
		// Changes caused by the viewport itself are ignored while the flag is set.
		if (!adjustingWindowBase && buffer != null) {
			synchronized (buffer.getBufferLock()) {
				buffer.setWindowBase(evt.getValue());
			}
			// Gives the focus back to the terminal after the bar is used, so typing keeps reaching
			// it.
			panel.requestFocus();
		}
	}

	@Override
	public void shapeChange(PointerShape shape) {
		// The default pointer shape maps to the text cursor, as set in the constructor.
		EventQueue.invokeLater(() -> panel.setCursor(Cursor.getPredefinedCursor(
				shape == PointerShape.DEFAULT ? Cursor.TEXT_CURSOR : CommonAWTToolkit.pointShapeToCursor(shape))));
	}

	/**
	 * Fit the screen (or the font) to the panel's size, as the {@link ResizeStrategy} says.
	 */
	public void recalculateFontAndDisplaySize() {
		int w = panel.getWidth(), h = panel.getHeight();
		// The panel has no size before its first layout, and nothing can fit without a viewport.
		if (buffer == null || w <= 0 || h <= 0)
			return;
		synchronized (buffer.getBufferLock()) {
			switch (resizeStrategy) {
			case FONT:
				// The font is fitted to the cell size, for example 800 by 480 pixels over 80 by 24
				// cells gives 10 by 20.
				fontManager.resizeFont(w / buffer.getColumns(), h / buffer.getRows());
				break;
			case SCREEN:
				// The screen is fitted to the cells instead, for example 800 by 480 pixels with 8
				// by 16 cells gives 100 by 30, never below one by one; the screen is resized only
				// when that differs.
				int cols = Math.max(1, w / getCharacterWidth()), rows = Math.max(1, h / getCharacterHeight());
				if (cols != buffer.getColumns() || rows != buffer.getRows())
					buffer.setScreenSize(cols, rows, false);
				break;
			default:
				break;
			}
		}
		redraw();
	}

	/**
	 * Schedule a repaint of the whole viewport on the AWT event thread. Many changes in quick
	 * succession are painted once.
	 */
	public synchronized void redraw() {
		// The method lock makes the check and set of the flag atomic for callers on any thread.
		if (!redrawPending) {
			redrawPending = true;
			EventQueue.invokeLater(this::doRedraw);
		}
	}

	/**
	 * Paint the panel: the backing store's image, created and painted first if it is missing or
	 * is not the panel's size.
	 * 
	 * @param g graphics
	 */
	public void paint(Graphics g) {
		// When the panel has grown or the store is missing, the screen is painted at once, so no
		// stale or wrongly sized image is shown.
		if (!backingStore.isValid() || !backingStore.getRequestedSize().equals(panel.getSize()))
			doRedraw();
		Image img = backingStore.getImage();
		if (img != null)
			g.drawImage(img, 0, 0, panel);
	}

	void doRedraw() {
		synchronized (this) {
			// Cleared before painting, so changes that arrive during painting schedule one more
			// redraw.
			redrawPending = false;
		}
		Dimension size = panel.getSize();
		if (buffer == null || size.width <= 0 || size.height <= 0)
			return;
		// The backing store is made again at the new size.
		if (!backingStore.isValid() || !backingStore.getRequestedSize().equals(size))
			backingStore.create(size, panel);
		Viewport<?, ?> view;
		synchronized (buffer.getBufferLock()) {
			// Only the copy is taken under the lock, so the emulator can go on writing while the
			// copy is painted.
			view = buffer.viewportCopy();
		}
		Graphics2D g = (Graphics2D) backingStore.getGraphics();
		if (g == null)
			return;
		try {
			paintView(view, g, size);
		} catch (RuntimeException re) {
			LOG.error("Failed to paint.", re);
		}
		// The repaint calls paint, which draws the stored image.
		panel.repaint();
	}

	void colorsChanged() {
		// Runs on the event thread; invalidating the backing store makes the next redraw create it
		// again with the new colours.
		EventQueue.invokeLater(() -> {
			panel.setBackground(toolkit.localColorToNativeColor(buffer.getColors().getBG()));
			panel.setForeground(toolkit.localColorToNativeColor(buffer.getColors().getFG()));
			backingStore.invalidate();
			redraw();
		});
	}

	/**
	 * Paint a copy of the viewport: background, placements beneath the text, each cell with its
	 * colours and attributes, selection, cursor and placements over the text.
	 */
	protected void paintView(Viewport<?, ?> view, Graphics2D g, Dimension size) {
		ManagedFont<?, ?> font = fontManager.getDefault();
		int cw = font.charWidth(), ch = font.charHeight(), cd = font.charDescent();
		// Works on its own copy of the colours, taken from the viewport copy.
		Colors colors = new Colors(view.getColors());
		Color defBg = nat(colors.getBG()), defFg = nat(colors.getFG());
		Page page = view.getPage();
		int columns = view.getColumns(), rows = view.getRows();
		// The cursor column is clamped to the last column, for example 80 becomes 79 on an 80
		// column screen.
		int cx = Math.min(page.cursorX(), columns - 1), cy = page.cursorY();
		Cell sb = view.getSelectBegin(), se = view.getSelectEnd();
		BufferData data = page.data();

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias
				? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(view.isSwapColors() ? defFg : defBg);
		g.fillRect(0, 0, size.width, size.height);
		backingStore.paintBackgroundImage(g);
		paintPlacements(g, page, rows, Integer.MIN_VALUE, -1, cw, ch);

		for (int row = 0; row < rows && row < view.getDisplayRows(); row++) {
			LineData line = data.get(row);
			CharBuffer chars = line.getCharacters();
			IntBuffer attrs = line.getAttributes(), fgs = line.getRGBForeground(), bgs = line.getRGBBackground(),
					uls = line.getRGBUnderline();
			byte la = line.getLineAttributes();
			// The defaults 9999 and -1 select no column. For a selection from (5,2) to (10,4), row
			// 2 covers 5 to the end, row 3 the whole row and row 4 up to column 10, end excluded;
			// a vertical selection uses 5 to 10 on every row.
			int selStart = 9999, selEnd = -1;
			if (view.isSelected() && row >= sb.y() && row <= se.y()) {
				selStart = view.isVerticalSelection() || row == sb.y() ? sb.x() : 0;
				selEnd = view.isVerticalSelection() || row == se.y() ? se.x() : columns;
			}
			int idx = 0;
			// The character index moves apart from the column because a code point outside the
			// basic plane takes two chars but one cell.
			for (int c = 0; c < columns && c < attrs.limit() && idx < chars.limit(); c++) {
				int cp = Character.codePointAt(chars, idx);
				idx += Character.charCount(cp);
				int attr = attrs.get(c), x = c * cw, w = cw;
				// A zero char after a character marks the filler cell of a wide character, which
				// is drawn across two cells.
				if (cp != 0 && idx < chars.limit() && chars.get(idx) == 0 && c + 1 < columns) {
					/* A wide character, followed by its filler cell */
					w = cw * 2;
				}

				// Cells without colour flags keep the default colours; decoded colours use the
				// cell's RGB value where given.
				Color fg = (attr & (Colors.COLOR_FG | Colors.RGB_FG)) != 0 ? nat(colors.decodeFG(attr, fgs.get(c))) : defFg;
				Color bg = (attr & (Colors.COLOR_BG | Colors.RGB_BG)) != 0 ? nat(colors.decodeBG(attr, bgs.get(c))) : defBg;
				Color ul = (attr & (Colors.COLOR_UL | Colors.RGB_UL)) != 0 ? nat(colors.decodeUL(attr, uls.get(c))) : null;
				ManagedFont<?, ?> resolved = fontManager.resolve(cp == 0 ? ' ' : cp);
				// A bold colour, when set, replaces the foreground of bold text.
				if (colors.decodeBold(attr) && colors.getBold() != null)
					fg = nat(colors.getBold());
				// Dim text is drawn in a darker foreground.
				if ((attr & Colors.LOW) != 0)
					fg = fg.darker();
				// Reverse video swaps the colours, or, with an invert colour set, uses it as the
				// background and the bold colour or old background as the text.
				if ((attr & Colors.INVERT) != 0) {
					VDUColor invert = colors.getInvert();
					if (invert == null) {
						Color t = bg;
						bg = fg;
						fg = t;
					} else {
						fg = colors.getBold() == null ? bg : nat(colors.getBold());
						bg = nat(invert);
					}
				}
				// Whole-screen reverse swaps every cell once more, so a reversed cell shows
				// normally.
				if (view.isSwapColors()) {
					Color t = bg;
					bg = fg;
					fg = t;
				}
				// A block cursor wins over the selection colours in its cell.
				if (c == cx && row == cy && view.isCursorOn() && cursorStyle == CursorStyle.BLOCK) {
					bg = nat(colors.getCursorBG());
					fg = nat(colors.getCursorFG());
				} else if (c >= selStart && c < selEnd) {
					fg = nat(colors.getMouseFG());
					bg = nat(colors.getMouseBG());
				}

				// A copy of the graphics keeps the clip and scale below from reaching other cells.
				Graphics2D cg = (Graphics2D) g.create();
				try {
					int y = row * ch;
					// Bit 1 is the top half and bit 2 the bottom half of double height, both drawn
					// at twice the size. With 16 pixel rows, row 5 starts at 80: the top half uses
					// y 40, scaled to 80, and the clip keeps pixels 80 to 96; the bottom half uses
					// y 32, so the glyph spans 64 to 96 and the clip keeps its lower half.
					if ((la & 7) != 0) {
						/* Double width, or double height top (1) or bottom (2) halves */
						cg.clipRect(x * 2, y, w * 2, ch);
						cg.scale(2, (la & 3) != 0 ? 2 : 1);
						y = (la & 1) != 0 ? y / 2 : (la & 2) != 0 ? (y - ch) / 2 : y;
					}
					// The whole image was already filled with the default background, so only
					// other backgrounds need painting, except under whole-screen reverse.
					if (!bg.equals(defBg) || view.isSwapColors()) {
						cg.setColor(bg);
						cg.fillRect(x, y, w, ch);
					}
					// Hidden text, and blinking text in its off phase, keep only their background.
					if ((attr & Colors.INVISIBLE) == 0 && (!colors.decodeBlink(attr) || view.isBlinkOn()))
						paintCell(cg, colors, attr, cp, resolved, x, y, w, ch, cd, fg, ul);
				} finally {
					cg.dispose();
				}
				// The filler cell of a wide character is skipped.
				if (w > cw) {
					idx++;
					c++;
				}
			}
		}
		// Line and bar cursors are drawn after the cells so they sit on top: a line along the
		// cell's bottom, or a bar up its left edge.
		if (view.isCursorOn() && cursorStyle != CursorStyle.BLOCK && cy >= 0 && cy < rows) {
			g.setColor(nat(colors.getCursorBG()));
			int ty = cy * ch + ch - 1;
			if (cursorStyle == CursorStyle.LINE)
				g.drawLine(cx * cw, ty, cx * cw + cw, ty);
			else
				g.drawLine(cx * cw, ty, cx * cw, ty - ch);
		}
		// Placements with a z order of zero or more cover the text.
		paintPlacements(g, page, rows, 0, Integer.MAX_VALUE, cw, ch);
	}

	private void paintCell(Graphics2D g, Colors colors, int attr, int cp, ManagedFont<?, ?> resolved, int x,
			int y, int w, int ch, int cd, Color fg, Color ul) {
		g.setColor(fg);
		// A soft font draws its glyph as filled rectangles in the foreground colour.
		if (resolved.soft()) {
			((SoftFont) resolved.font()).drawChar(g::fillRect, cp, x, y, w, ch, imageSupport);
		} else if (cp != 0 && cp != ' ') {
			@SuppressWarnings("unchecked")
			NativeFont<Font> nf = (NativeFont<Font>) resolved;
			boolean bold = colors.decodeBold(attr), italic = colors.decodeItalic(attr);
			Font f = bold ? (italic ? nf.boldItalic() : nf.bold()) : (italic ? nf.italic() : nf.font());
			g.setFont(f);
			String s = new String(Character.toChars(cp));
			int sw = g.getFontMetrics().stringWidth(s);
			// The glyph is centred in the cell and set on a baseline above the font's descent; a 4
			// pixel offset results for an 8 pixel glyph in a 16 pixel wide cell.
			g.drawString(s, x + Math.max(0, (w - sw) / 2), y + ch - cd);
		}
		if (colors.decodeStrikethrough(attr))
			g.drawLine(x, y + ch / 2, x + w - 1, y + ch / 2);
		// Underlines use the bottom pixel row of the cell, in the underline colour when set, else
		// the foreground.
		int uy = y + ch - 1;
		g.setColor(ul == null ? fg : ul);
		if ((attr & Colors.UNDERLINE) != 0 || (attr & Colors.DOUBLE_UNDERLINE) != 0) {
			g.drawLine(x, uy, x + w - 1, uy);
			if ((attr & Colors.DOUBLE_UNDERLINE) != 0)
				g.drawLine(x, uy - 2, x + w - 1, uy - 2);
		} else if ((attr & (Colors.DOTTED_UNDERLINE | Colors.DASHED_UNDERLINE)) != 0) {
			/* Dotted or dashed */
			float dash = (attr & Colors.DOTTED_UNDERLINE) != 0 ? 1 : 4;
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
					new float[] { dash, (attr & Colors.DOTTED_UNDERLINE) != 0 ? 2 : 4 }, 0));
			g.drawLine(x, uy, x + w - 1, uy);
		} else if ((attr & Colors.CURLY_UNDERLINE) != 0) {
			/* Wavy */
			for (int i = 0; i < w; i += 2)
				g.drawLine(x + i, uy - ((i / 2) % 2) * 2, x + i + 2, uy - (((i / 2) + 1) % 2) * 2);
		}
	}

	private void paintPlacements(Graphics2D g, Page page, int rows, int minZ, int maxZ, int cw, int ch) {
		for (Placement placement : page.placements().intersects(buffer, 0, rows, minZ, maxZ)) {
			Image image = imageSupport.getImage(placement.imageId());
			if (image != null) {
				// A width or height of zero in a placement means the whole image.
				int sw = placement.w() == 0 ? image.getWidth(null) : placement.w();
				int sh = placement.h() == 0 ? image.getHeight(null) : placement.h();
				int dx = placement.col() * cw + placement.xoffset(), dy = placement.row() * ch + placement.yoffset();
				int dw = placement.calcWidth(buffer), dh = placement.calcHeight(buffer);
				// The source rectangle inside the image is scaled into the placement's cell area.
				g.drawImage(image, dx, dy, dx + dw, dy + dh, placement.x(), placement.y(), placement.x() + sw,
						placement.y() + sh, null);
			}
		}
	}

	private Color nat(VDUColor c) {
		return toolkit.localColorToNativeColor(c);
	}

	/*
	 * Keys. Keys with a VT meaning go to the emulator when pressed, everything else when typed.
	 */

	@Override
	public void keyPressed(KeyEvent e) {
		VDUKeyEvent key = KEYS.get(e.getKeyCode());
		// Recorded before the checks, so keyTyped skips correctly even when events are off.
		pressedWasKey = key != null;
		if (!eventsEnabled || buffer == null || key == null)
			return;
		// Consumed so the key is not also handled by the component or focus system.
		e.consume();
		synchronized (buffer.getBufferLock()) {
			buffer.getInputEvents().ifPresent(ie -> ie.keyPressed(new VDUInputEvent(key, null, modifiers(e)), false));
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		VDUKeyEvent key = KEYS.get(e.getKeyCode());
		if (!eventsEnabled || buffer == null || key == null)
			return;
		synchronized (buffer.getBufferLock()) {
			buffer.getInputEvents().ifPresent(ie -> ie.keyReleased(new VDUInputEvent(key, null, modifiers(e))));
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char ch = e.getKeyChar();
		if (!eventsEnabled || buffer == null || pressedWasKey || ch == KeyEvent.CHAR_UNDEFINED)
			return;
		e.consume();
		/* Control characters already carry the effect of the Control key */
		int mods = ch < ' ' ? 0 : modifiers(e);
		synchronized (buffer.getBufferLock()) {
			buffer.getInputEvents()
					.ifPresent(ie -> ie.keyPressed(new VDUInputEvent(null, String.valueOf(ch), mods), false));
		}
	}

	/*
	 * Mouse. The emulator gets each event first (for mouse reporting), then the panel selects.
	 */

	@Override
	public void mousePressed(MouseEvent e) {
		if (!eventsEnabled || buffer == null)
			return;
		mouseDown = e;
		panel.requestFocus();
		synchronized (buffer.getBufferLock()) {
			// When the emulator takes the press for mouse reporting, no selection starts.
			if (input().map(ie -> ie.mousePressed(col(e), row(e), e.getX(), e.getY(), modifiers(e))).orElse(false))
				return;
			if (e.getButton() == MouseEvent.BUTTON1) {
				// A left press clears the old selection; dragging then builds the new one.
				buffer.clearSelection();
				selecting = true;
			}
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!eventsEnabled || buffer == null)
			return;
		// Any auto scroll stops on release, before the emulator sees the event.
		setAutoScroll(0, 0, 0, 0);
		synchronized (buffer.getBufferLock()) {
			mouseDown = null;
			if (input().map(ie -> ie.mouseReleased(col(e), row(e), e.getX(), e.getY(), modifiers(e))).orElse(false))
				return;
			if (e.getButton() == MouseEvent.BUTTON1) {
				// A double click selects the word under the pointer and a triple click its line.
				if (e.getClickCount() == 2)
					buffer.selectWord(col(e), bufferRow(e.getY()));
				else if (e.getClickCount() == 3)
					buffer.selectLine(bufferRow(e.getY()));
				selecting = false;
			}
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!eventsEnabled || buffer == null)
			return;
		// Without a selection in progress, a drag is passed on as a move so mouse reporting still
		// sees it.
		if (!selecting) {
			mouseMoved(e);
			return;
		}
		int y = e.getY(), h = panel.getHeight();
		// The further the pointer is beyond the edge, the shorter the delay: 4 pixels above gives
		// 765 ms and 16 or more above gives 15 ms, while 4 pixels below gives 135 ms.
		if (y < 0)
			setAutoScroll(2, (int) ((16 - Math.min(-y, 16)) / 16f * 1000) + 15, e.getX(), y);
		else if (y > h)
			setAutoScroll(1, (int) ((16 - Math.min(y - h, 16)) / 100f * 1000) + 15, e.getX(), y);
		else
			setAutoScroll(0, 0, 0, 0);
		synchronized (buffer.getBufferLock()) {
			// The selection begins at the cell of the original press.
			if (!buffer.isSelected())
				buffer.select(new Cell(col(mouseDown), bufferRow(mouseDown.getY())));
			// Holding Control gives a vertical, column-wise selection.
			buffer.setVerticalSelection(e.isControlDown());
			// The last flag tells whether the drag went to the right of the press.
			buffer.extendSelection(col(e), bufferRow(y), mouseDown.getX() < e.getX());
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		if (eventsEnabled && buffer != null)
			synchronized (buffer.getBufferLock()) {
				input().ifPresent(ie -> ie.mouseMoved(col(e), row(e), e.getX(), e.getY(), modifiers(e)));
			}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (eventsEnabled && buffer != null)
			synchronized (buffer.getBufferLock()) {
				input().ifPresent(ie -> ie.mouseEntered(col(e), row(e), e.getX(), e.getY(), modifiers(e)));
			}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (eventsEnabled && buffer != null)
			synchronized (buffer.getBufferLock()) {
				input().ifPresent(ie -> ie.mouseExited(col(e), row(e), e.getX(), e.getY(), modifiers(e)));
			}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (!eventsEnabled || buffer == null)
			return;
		// Wheel up and down are given to the emulator as button values 128 and 256.
		int wheelButton = e.getWheelRotation() < 0 ? 128 : 256;
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> ie = input();
			// When the emulator reports the wheel, the press and release go to it and nothing
			// scrolls.
			if (ie.isPresent() && ie.get().mousePressed(col(e), row(e), e.getX(), e.getY(), wheelButton)) {
				ie.get().mouseReleased(col(e), row(e), e.getX(), e.getY(), wheelButton);
				return;
			}
			// Otherwise the view scrolls by rotation times the increment, for example 3 lines down
			// for one notch with the default.
			adjustWindowBase(e.getWheelRotation() * mouseWheelIncrement);
		}
	}

	/**
	 * Scroll while a selection is dragged outside the panel: direction 1 down, 2 up, 0 stops.
	 */
	public void setAutoScroll(int direction, int delay, int x, int y) {
		if (direction == 0) {
			if (scrollTimer != null)
				scrollTimer.stop();
			scrollTimer = null;
			return;
		}
		if (scrollTimer != null)
			scrollTimer.stop();
		// Every delay milliseconds the view moves one line and the selection is stretched to the
		// pointer's last position, captured when the timer was made.
		scrollTimer = new Timer(delay, a -> {
			synchronized (buffer.getBufferLock()) {
				adjustWindowBase(direction == 1 ? 1 : -1);
				buffer.extendSelection(Math.max(0, x / getCharacterWidth()), bufferRow(y), direction == 1);
			}
		});
		scrollTimer.start();
	}

	private void adjustWindowBase(int by) {
		// The window base never goes below zero.
		buffer.setWindowBase(Math.max(0, buffer.getPage().windowBase() + by));
	}

	private Optional<? extends VDUInput> input() {
		return buffer.getInputEvents();
	}

	private int col(MouseEvent e) {
		// Clamped into the screen, so a pointer left of the panel is column 0 and one past the
		// right edge is the last column.
		return Math.max(0, Math.min(buffer.getColumns() - 1, e.getX() / getCharacterWidth()));
	}

	private int row(MouseEvent e) {
		// A screen row clamped into the screen, without the window base.
		return Math.max(0, Math.min(buffer.getRows() - 1, e.getY() / getCharacterHeight()));
	}

	private int bufferRow(int y) {
		// A screen row clamped like row, then moved into the buffer by the window base.
		return Math.max(0, Math.min(buffer.getRows() - 1, y / getCharacterHeight())) + buffer.getPage().windowBase();
	}

	/**
	 * Shift is 1, Alt 2, Control 4 and Meta 32, so Control and Shift together give 5.
	 */
	private static int modifiers(KeyEvent e) {
		return (e.isControlDown() ? 4 : 0) | (e.isShiftDown() ? 1 : 0) | (e.isAltDown() ? 2 : 0)
				| (e.isMetaDown() ? 32 : 0);
	}

	/**
	 * The same key bits as for keys, with buttons 1, 2 and 3 adding 16, 32 and 64.
	 */
	private static int modifiers(MouseEvent e) {
		return (e.isControlDown() ? 4 : 0) | (e.isShiftDown() ? 1 : 0) | (e.isAltDown() ? 2 : 0)
				| (e.getButton() == MouseEvent.BUTTON1 ? 16 : 0) | (e.getButton() == MouseEvent.BUTTON2 ? 32 : 0)
				| (e.getButton() == MouseEvent.BUTTON3 ? 64 : 0);
	}
}
