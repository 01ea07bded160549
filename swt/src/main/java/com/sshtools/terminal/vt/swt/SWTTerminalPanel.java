/*
 * Adapts a terminal emulator viewport to an SWT widget tree: a container composite holds a
 * double-buffered canvas, and the viewport's change events are painted into an offscreen image
 * that the canvas paint handler copies to the screen. Keyboard and mouse events on the canvas are
 * turned into cell coordinates and modifier bits and handed to the viewport's input handler. Input
 * the viewport does not consume is handled here as selection, wheel scrolling or timed auto-scroll
 * while dragging. The viewport object is also the lock that most reads and writes of terminal
 * state take. Fonts, colours, images, cursors and the clipboard are native resources that this
 * class creates and releases itself.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.AudioSystem;
import com.sshtools.terminal.emulation.Colors;
import com.sshtools.terminal.emulation.CursorStyle;
import com.sshtools.terminal.emulation.Modes;
import com.sshtools.terminal.emulation.Page;
import com.sshtools.terminal.emulation.ResizeStrategy;
import com.sshtools.terminal.emulation.TerminalViewport;
import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUInput;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.WindowManager;
import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.buffer.LineData;
import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.events.PointerShapeListener;
import com.sshtools.terminal.emulation.events.ScrollEvent;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;
import com.sshtools.terminal.emulation.fonts.SoftFont;
import com.sshtools.terminal.emulation.images.ImageSupport;
import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.placements.Placements;
import com.sshtools.terminal.emulation.util.Cell;
import com.sshtools.terminal.emulation.util.TerminalUtil;

import java.net.URL;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SWTTerminalPanel
		implements VDUDisplay<TerminalViewport<SWTTerminalPanel, ? extends Modes, ?>>, KeyListener, MouseListener, MouseMoveListener,
		MouseTrackListener, PointerShapeListener {

	class Insets {
		int top;
		int left;
		int bottom;
		int right;

		public Insets(final int top, final int left, final int bottom, final int right) {
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}
	}

	/**
	 * Holds up to four SWT fonts, one for each plain, bold, italic and bold-italic style, for a
	 * single face and height. Each style is created on first request and kept until dispose.
	 */
	class FontCacheItem {
		Font defaultFont, boldFont, boldItalicFont, italicFont;
		/**
		 * Supplies only the face name and height; its own style bits are replaced by each getter.
		 */
		final FontData fontData;

		FontCacheItem(final FontData fontData) {
			this.fontData = fontData;
		}

		Font defaultFont() {
			if (defaultFont == null) {
				defaultFont = new Font(swtDisplay, new FontData(fontData.getName(), fontData.getHeight(), SWT.NORMAL));
			}
			return defaultFont;
		}

		Font boldFont() {
			if (boldFont == null) {
				boldFont = new Font(swtDisplay, new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD));
			}
			return boldFont;
		}

		Font italicFont() {
			if (italicFont == null) {
				italicFont = new Font(swtDisplay, new FontData(fontData.getName(), fontData.getHeight(), SWT.ITALIC));
			}
			return italicFont;
		}

		Font boldItalicFont() {
			if (boldItalicFont == null) {
				boldItalicFont = new Font(swtDisplay, new FontData(fontData.getName(), fontData.getHeight(), SWT.BOLD | SWT.ITALIC));
			}
			return boldItalicFont;
		}

		/**
		 * Releases only the styles that were created; styles never asked for are still null and
		 * are skipped.
		 */
		void dispose() {
			if (defaultFont != null)
				defaultFont.dispose();
			if (boldFont != null)
				boldFont.dispose();
			if (italicFont != null)
				italicFont.dispose();
			if (boldItalicFont != null)
				boldItalicFont.dispose();
		}
	}

	/**
	 * Background thread that drives auto-scroll while a drag selection is held above or below the
	 * canvas. It only sleeps and posts work; each scroll step runs on the SWT UI thread through
	 * asyncExec.
	 */
	class ScrollTimer extends Thread {

		/**
		 * Milliseconds slept between scroll steps.
		 */
		int delay;

		/**
		 * 1 moves the window base forward one line per step; any other value moves it back one
		 * line.
		 */
		int direction;

		/**
		 * Loop flag; cleared by stopRunning and read again inside each posted step so a step
		 * queued before the stop does nothing.
		 */
		boolean running;

		/**
		 * Last pointer position, used to extend the selection as the text moves under a still
		 * pointer.
		 */
		int x;

		int y;

		ScrollTimer() {
			super("ScrollTimer");
		}

		/**
		 * Sleeps for the delay, then posts one scroll step, until stopped. An interrupt only cuts
		 * the sleep short, so a new delay from reinit or a stop takes effect at once.
		 */
		@Override
		public void run() {
			try {

				// Run the scroller at the appropriate rate.
				while (running) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException ie) {
					}

					if (running) {
						swtDisplay.asyncExec(new Runnable() {
							@Override
							public void run() {
								// The display or canvas may have been disposed while the step sat
								// in the queue.
								if (running && isStillRunning()) {
									doScroll();
								}
							}
						});
					}
				}
			} catch (Throwable t) {
				// A failed timer clears the field so the next setAutoScroll call builds a fresh
				// thread.
				scrollTimer = null;
				LOG.error("Scroll timer failed.", t);
			}
		}

		/**
		 * Moves the window one line and stops auto-scroll when the scroll bar reaches its end,
		 * then extends the selection to the remembered pointer position. Runs on the UI thread.
		 */
		void doScroll() {
			if (scrollBar != null) {
				if (direction == 1) {
					adjustWindowBase(1);
					// Reaching the maximum stops scrolling forward; reaching 0 stops scrolling
					// back.
					if (scrollBar.getValue() == scrollBar.getMaximum()) {
						setAutoScroll(0, 0, 0, 0);
					}
				} else {
					adjustWindowBase(-1);
					if (scrollBar.getValue() == 0) {
						setAutoScroll(0, 0, 0, 0);
					}
				}
			}
			if (selecting) {
				recalcSelection(x, y, true);
			}
		}

		/**
		 * Updates the timing and position under the shared lock, then interrupts so a sleep under
		 * the old delay ends early.
		 */
		void reinit(final int delay, final int direction, final int x, final int y) {
			synchronized (scrollTimerLock) {
				this.delay = delay;
				this.direction = direction;
				this.x = x;
				this.y = y;
				scrollTimer.interrupt();
			}
		}

		void setDirection(final int direction) {
			this.direction = direction;
		}

		void startRunning() {
			running = true;
			start();
		}

		/**
		 * Clears the flag before interrupting, so the woken loop sees it and exits instead of
		 * posting another step.
		 */
		void stopRunning() {
			running = false;
			synchronized (this) {
				interrupt();
			}
		}
	}

	static Logger LOG = LoggerFactory.getLogger(SWTTerminalPanel.class);

	/**
	 * Stand-alone demo: opens a 600 by 600 shell holding a panel bound to a vt100 emulator with a
	 * blinking yellow line cursor, writes sample text and runs the SWT event loop until the shell
	 * is disposed.
	 */
	public static void main(final String[] args) {
		try {
			final Display display = Display.getDefault();
			final Shell frame = new Shell(display);
			frame.setLayout(new FillLayout());
			// The panel is closed when the event loop ends.
			try (SWTTerminalPanel p = new SWTTerminalPanel(frame)) {
				final DECEmulator<SWTTerminalPanel> e = new DECEmulator<SWTTerminalPanel>("vt100");
				p.init(e);
				p.getViewport().getModes().setCursorBlink(true);
				p.setCursorColors(VDUColor.BLACK, VDUColor.YELLOW);
				p.setCursorStyle(CursorStyle.LINE);
				frame.setSize(600, 600);
				frame.setVisible(true);
				e.writeString(
						"Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Donec dolor. Maecenas vestibulum aliquet nunc. "
								+ "Donec mollis tortor non nisl. In commodo nibh in elit. Nam nisl tortor, vehicula ut, adipiscing "
								+ "sit amet, dictum quis, neque. Sed nonummy arcu at justo. Aliquam lacinia. Sed lectus. "
								+ "Praesent ultrices laoreet magna. Aliquam non mauris. Sed tempor metus ut justo. "
								+ "Suspendisse potenti. Integer nisl tortor, rhoncus et, fringilla sit amet, feugiat eu, "
								+ "sapien. Maecenas vulputate, eros ut mattis semper, nisi sapien volutpat enim, at sodales "
								+ "nibh diam vel est. Mauris iaculis, nulla congue volutpat dapibus, purus lorem fringilla "
								+ "nunc, id tempus felis libero vel arcu. Vivamus neque nunc, viverra "
								+ "sit amet, vehicula eget, facilisis in, dolor.Morbi condimentum elementum massa. "
								+ "Aliquam nec sem. Phasellus eget augue. Etiam tempus tincidunt libero. Nullam at risus. "
								+ "Mauris a lacus. Nulla mauris. Aliquam consequat nisi eleifend mauris. Donec sodales quam et "
								+ "nisi. Sed dignissim pellentesque ipsum. Maecenas rhoncus. Vestibulum vel augue. Ut id purus "
								+ "vel ante imperdiet tristique. Maecenas id sapien. Curabitur vel turpis et velit convallis "
								+ "laoreet. Pellentesque non ipsum ac lacus rutrum lobortis. Ut pulvinar orci in metus condimentum "
								+ "convallis. Phasellus nisl ligula, gravida non, pulvinar ut, sollicitudin nec, est. Ut pretium sem "
								+ "eget nibh. Vivamus sodales ligula eget tortor. Mauris laoreet felis et diam. Nunc euismod risus quis "
								+ "lectus. Phasellus congue convallis nunc. Nullam sem leo, ullamcorper ac, gravida ut, cursus in, dolor. "
								+ "Maecenas eu ante. Cras sed mi. Etiam feugiat, quam at lobortis mollis, velit neque posuere augue, "
								+ "sed tincidunt mauris risus a dui. Mauris dapibus dapibus ligula. Proin varius erat condimentum "
								+ "elit. Aliquam sem. Donec egestas ornare dui. Cum sociis natoque penatibus et magnis dis "
								+ "parturient montes, nascetur ridiculus mus. Proin nulla enim, aliquam sit amet, tempor blandit, "
								+ "tristique nec, nunc. Fusce sit amet pede at metus cursus porttitor. Integer dignissim aliquam arcu. "
								+ "Donec a dui. Sed tortor. Nullam quis tellus in nulla imperdiet hendrerit. Donec non ante ac "
								+ "pede congue sagittis. Vivamus vel tellus eu odio pellentesque malesuada. "
								+ "Pellentesque tristique nonummy purus. In hac habitasse platea dictumst. ");
				// The text is written first and redisplay then paints it all.
				e.writeString("here >");
				e.redisplay();
				while (!frame.isDisposed()) {
					if (!display.readAndDispatch())
						display.sleep();
				}
				if (!frame.isDisposed())
					frame.dispose();
			}
		} catch (final Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Set while this class itself pushes values into the scroll bar, so the scroll listener does
	 * not feed them back as a window base change.
	 */
	private boolean adjustingWindowBase;

	private boolean antialias;

	private SWTAudioSystem audioSystem;

	private Canvas backingStore;

	/**
	 * The viewport shown; also the monitor that guards its state across the UI thread and the
	 * scroll timer.
	 */
	private TerminalViewport<SWTTerminalPanel, ? extends Modes, ?> buffer;
	/**
	 * Offscreen image the terminal is painted into; null means it must be rebuilt and fully
	 * repainted.
	 */
	private Image bufferImage;
	private Clipboard clipboard;
	private Composite container;
	private FillLayout containerLayout;
	private CursorStyle cursorStyle = CursorStyle.BLOCK;
	private FontManager<FontData> fontManager;
	/**
	 * Pixel position of the last button press; non-null between mouseDown and mouseUp, which is
	 * how mouseMove tells a drag from plain motion.
	 */
	private Point mouseDown;
	/**
	 * Lines the window moves per wheel notch when the viewport does not take the wheel event.
	 */
	private int mouseWheelIncrement = 3;
	/**
	 * Set by keyPressed and cleared by keyReleased; with auto-repeat off, further presses while it
	 * is set are dropped.
	 */
	private boolean pressed;
	private ResizeStrategy resizeStrategy;
	private VDUScrollBar<?> scrollBar;
	/**
	 * Created by setAutoScroll when scrolling starts and set to null when it stops; accessed under
	 * scrollTimerLock.
	 */
	private ScrollTimer scrollTimer;
	private Object scrollTimerLock = new Object();
	/**
	 * True while a left-button drag selection is under way.
	 */
	private boolean selecting;
	/**
	 * When true, each non-empty selection change is also copied to the system clipboard.
	 */
	private boolean setClipboardOnSelect;
	private Display swtDisplay;
	private final UIToolkit<FontData, RGB> uiToolkit;
	private boolean useSystemColors;

	private SWTImageSupport imageSupport;

	/**
	 * Font caches keyed by face name, filled by getCachedFont and emptied by setTerminalFont and
	 * close.
	 */
	private final Map<String, FontCacheItem> fontCaches = new HashMap<>();

	private final SWTWindowManager windowManager;

	/**
	 * Kept so that a later init can detach this panel from the previous viewport.
	 */
	private ViewportListener viewportListener;

	/**
	 * Creates the panel with a new default DEC emulator as its viewport.
	 */
	public SWTTerminalPanel(final Composite parent) {
		this(parent, new DECEmulator<SWTTerminalPanel>());
	}

	/**
	 * Builds the widget tree and then binds the viewport. The canvas, toolkit and font manager
	 * must exist before init, because init registers listeners on the canvas and its resize
	 * strategy call measures fonts through the toolkit.
	 */
	public SWTTerminalPanel(final Composite parent, TerminalViewport<SWTTerminalPanel, ? extends Modes, ?> buffer) {
		// Sound is optional; if its setup throws, getAudio returns null.
		try {
			this.audioSystem = new SWTAudioSystem();
		} catch (Throwable t) {
			LOG.warn("Failed to load audio system.", t);
		}
		this.swtDisplay = parent.getDisplay();
		// Disposing the parent releases the panel's native resources through close.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				close();
			}
		});
		clipboard = new Clipboard(swtDisplay);
		containerLayout = new FillLayout();
		// The composite reports the terminal's preferred pixel size whatever hints it is given, so
		// layouts size it to whole cells.
		container = new Composite(parent, SWT.NONE) {
			@Override
			public Point computeSize(final int wHint, final int hHint, final boolean changed) {
				return getPreferredSize();
			}
		};
		container.setLayout(containerLayout);
		container.setCursor(new Cursor(swtDisplay, SWT.CURSOR_IBEAM));
		// Moving or resizing the container recomputes the grid or font under the current resize
		// strategy.
		container.addControlListener(new ControlListener() {
			@Override
			public void controlMoved(final ControlEvent e) {
				recalculateFontAndDisplaySize();
			}

			@Override
			public void controlResized(final ControlEvent e) {
				recalculateFontAndDisplaySize();
			}
		});

		// Registered listeners all go to this canvas; its bounds are the drawing area for the
		// offscreen image.
		backingStore = new Canvas(container, SWT.DOUBLE_BUFFERED);
		// Paint only copies the offscreen image; all terminal drawing happens earlier, in
		// runThenPaint.
		backingStore.addListener(SWT.Paint, evt -> {
			if (bufferImage != null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Redrawing double buffer");
				}
				evt.gc.drawImage(bufferImage, 0, 0);
			}
		});

		// Pointer motion is reported with both the cell (pixel divided by cell size) and the pixel
		// position. For example, with 8 by 16 cells, pixel (20, 40) is column 2, row 2.
		backingStore.addListener(SWT.MouseMove, evt -> {
			final int xoffset = calcXOffset();
			final int yoffset = calcYOffset();
			final int cx = (evt.x - xoffset) / getCharacterWidth();
			final int cy = (evt.y - yoffset) / getCharacterHeight();

			final Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				final VDUInput ie = inputEventsOr.get();
				if (ie.mouseMoved(cx, cy, evt.x - xoffset, evt.y - yoffset, getModifiers(evt))) {
					return;
				}
			}
		});

		// Wheel events go first to a viewport that is itself a VDUInput, as a press and release
		// with bit 128 for a notch up (count above 0) or 256 for down.
		backingStore.addListener(SWT.MouseWheel, evt -> {
			final int xoffset = calcXOffset();
			final int yoffset = calcYOffset();
			final int cx = (evt.x - xoffset) / getCharacterWidth();
			final int cy = (evt.y - yoffset) / getCharacterHeight();

			if (buffer instanceof VDUInput) {
				if (((VDUInput) buffer).mousePressed(cx, cy, evt.x - xoffset, evt.y - yoffset,
						getModifiers(evt) | (evt.count > 0 ? 128 : 256))) {
					((VDUInput) buffer).mouseReleased(cx, cy, evt.x - xoffset, evt.y - yoffset,
							getModifiers(evt) | (evt.count > 0 ? 128 : 256));
					return;
				}
			}

			// Handle this ourselves
			final boolean up = evt.count > 0;
			// Scrolling up moves the window back. With the default increment of 3, one notch up
			// lowers the window base by 3 and one notch down raises it by 3.
			final int val = up ? mouseWheelIncrement * -1 : mouseWheelIncrement;

			adjustWindowBase(val);
			// Marks the wheel event as handled.
			evt.doit = false;

		});

		// Starting size until the first recalculation sets the real one.
		backingStore.setSize(640, 480);
		layoutContainer();

		// Font setup
		uiToolkit = new SWTUIToolkit(swtDisplay);
		// The window manager is handed this panel during construction.
		this.windowManager = new SWTWindowManager(this);
		fontManager = new FontManager.Builder<FontData>(uiToolkit).build();

		// Set the buffer
		init(buffer);
		// Runs after init because it locks on and changes the viewport's colours; the field starts
		// false, so this call does apply the system scheme.
		setUseSystemColors(true);
	}

	/**
	 * Replaces the container's mouse cursor to match the requested pointer shape on the toolkit
	 * thread, disposing the old native cursor first.
	 */
	public void shapeChange(PointerShape shape) {
		getUIToolkit().maybeRunOnToolkitThread(() -> {
			if (container.getCursor() != null)
				container.getCursor().dispose();
			container.setCursor(new Cursor(swtDisplay, SWTUIToolkit.pointShapeToCursor(shape)));
		});
	}

	/**
	 * Add a key listener to this emulation.
	 *
	 * @param listener key listener instance.
	 */
	public void addKeyListener(final KeyListener listener) {
		backingStore.addKeyListener(listener);
	}

	/**
	 * Add a mouse button listener to this emulation.
	 *
	 * @param listener mouse instance.
	 */
	public void addMouseListener(final MouseListener listener) {
		backingStore.addMouseListener(listener);
	}

	/**
	 * Add a mouse motion listener to this emulation.
	 *
	 * @param listener mouse instance.
	 */
	public void addMouseMoveListener(final MouseMoveListener listener) {
		backingStore.addMouseMoveListener(listener);
	}

	/**
	 * Get the horizontal display offset in pixels.
	 *
	 * @return display offset.
	 */
	public int calcXOffset() {
		// Every pixel-to-cell conversion subtracts these offsets, so overriding them moves the
		// whole grid.
		return 0;
	}

	/**
	 * Get the vertical display offset in pixels.
	 *
	 * @return display offset.
	 */
	public int calcYOffset() {
		return 0;
	}

	/**
	 * Stops any auto-scroll thread first, then releases the clipboard, the container cursor, all
	 * cached fonts and the offscreen image.
	 */
	public void close() {
		// The scroll timer and the native resources end with the panel. A second close, as from
		// main once its shell is gone, finds them already released.
		setAutoScroll(0, 0, 0, 0);
		clipboard.dispose();
		if (!container.isDisposed() && container.getCursor() != null)
			container.getCursor().dispose();
		// Cached fonts are native handles and are not freed when the widgets are disposed.
		for (final FontCacheItem cacheItem : fontCaches.values()) {
			cacheItem.dispose();
		}
		fontCaches.clear();
		if (bufferImage != null) {
			bufferImage.dispose();
			bufferImage = null;
		}
	}

	/**
	 * Used on mouse down and after a scroll bar move so keys go back to the terminal.
	 */
	public void focusTerminal() {
		backingStore.forceFocus();
	}

	/**
	 * Get the audio system associated with this component.
	 * 
	 * @return audio system or <code>null</code>
	 */
	public AudioSystem getAudio() {
		return audioSystem;
	}

	/**
	 * Get character height for the default font. All the glyphs in the terminal
	 * fonts have the same height.
	 *
	 * @return character height.
	 */
	@Override
	public int getCharacterHeight() {
		return fontManager.getDefault().charHeight();
	}

	/**
	 * Get character width for the default font. All the glyphs in the terminal
	 * fonts have the same width.
	 *
	 * @return character width.
	 */
	@Override
	public int getCharacterWidth() {
		return fontManager.getDefault().charWidth();
	}

	@Override
	public int getColumnForX(final int x) {
		final int xoffset = calcXOffset();
		// Integer division truncates toward the cell start: with 8-pixel cells, x = 20 gives
		// column 2.
		return (x - xoffset) / getCharacterWidth();
	}

	/**
	 * Get the composite that contains this component
	 * 
	 * @return container
	 */
	public Control getControl() {
		return container;
	}

	public CursorStyle getCursorStyle() {
		return cursorStyle;
	}

	@Override
	public WindowManager getWindowManager() {
		return windowManager;
	}

	@Override
	public FontManager<?> getFontManager() {
		return fontManager;
	}

	@Override
	public ImageSupport<?> getImageSupport() {
		return imageSupport;
	}

	/**
	 * No keyboard locale is reported.
	 */
	@Override
	public Locale getKeyboardLanguage() {
		return null;
	}

	/**
	 * Get the mouse wheel increment
	 *
	 * @return increment value.
	 */
	public int getMouseWheelIncrement() {
		return mouseWheelIncrement;
	}

	/**
	 * Get the preferred size of this component, based on its
	 * number of colums, rows and fonts.
	 *
	 * @return preferred size.
	 */
	public Point getPreferredSize() {
		// Whole cells only, no border: 80 columns of 8 pixels and 24 rows of 16 pixels give 640 by
		// 384.
		synchronized (buffer) {
			int xborder = 0;
			int yborder = 0;

			return new Point(buffer.getColumns() * getCharacterWidth() + xborder,
					buffer.getRows() * getCharacterHeight() + yborder);
		}
	}

	/**
	 * Get the resize strategy in use.
	 *
	 * @return resize strategy.
	 */
	public ResizeStrategy getResizeStrategy() {
		return resizeStrategy;
	}

	@Override
	public int getRowForY(final int y) {
		synchronized (buffer) {
			final int yoffset = calcYOffset();
			// Adds the window base, so the result is a row of the whole buffer: y = 40 with
			// 16-pixel rows and a window base of 100 gives 102.
			return (y - yoffset) / getCharacterHeight() + buffer.getPage().windowBase();
		}
	}

	public VDUScrollBar<?> getScrollBar() {
		return scrollBar;
	}

	@Override
	public UIToolkit<FontData, RGB> getUIToolkit() {
		return uiToolkit;
	}

	@Override
	public TerminalViewport<SWTTerminalPanel, ? extends Modes, ?> getViewport() {
		return buffer;
	}

	/**
	 * Initialize the display, using the supplied VDU buffer.
	 *
	 * @param buffer input data buffer.
	 */
	@Override
	public void init(final TerminalViewport<SWTTerminalPanel, ? extends Modes, ?> buffer) {
		// Locks on the incoming viewport; on the first call, from the constructor, this.buffer is
		// still null.
		synchronized (buffer) {
			// The buffer this panel showed before no longer paints it.
			if (this.buffer != null)
				this.buffer.removeTerminalBufferListener(viewportListener);
			this.buffer = buffer;

			// The viewport needs this display to measure cells and route its events back here.
			this.buffer.setDisplay(this);
			this.buffer.clearSelection();
			// A new image store is made for each bound viewport.
			this.imageSupport = new SWTImageSupport(swtDisplay);
			// Sets SCREEN resizing and recomputes the grid from the current container size.
			setResizeStrategy(ResizeStrategy.SCREEN);
			// Another init (a new buffer) must not add the listeners twice.
			removeMouseListener(this);
			// Removing before adding keeps exactly one registration of this panel on the canvas
			// for each listener type.
			removeMouseMoveListener(this);
			removeKeyListener(this);
			backingStore.removeMouseTrackListener(this);
			addMouseListener(this);
			addMouseMoveListener(this);
			addKeyListener(this);
			backingStore.addMouseTrackListener(this);
			// The new viewport starts with its cursor at the top left cell.
			this.buffer.setCursorDisplayPosition(0, 0);
			// Each event repaints on the toolkit thread through runThenPaint, after any extra work
			// that event needs.
			this.buffer.addTerminalBufferListener(viewportListener = new ViewportListener() {
				@Override
				public void characterBufferChanged(final ViewportEvent event) {
					runThenPaint(event, null);
				}

				@Override
				public void colorsChanged(final ViewportEvent event) {
					// Cells with no colour of their own paint with the canvas colours.
					runThenPaint(event, () -> setupColors());
				}

				@Override
				public void selectionChanged(final Cell start, final Cell end, final Cell point,
						final ViewportEvent event) {
					runThenPaint(event, () -> {
						// Copies to the clipboard only when the option is set and the selection is
						// non-empty; failures are logged and do not stop the repaint.
						final String selection = buffer.getSelection();
						if (setClipboardOnSelect && selection != null && selection.length() > 0) {
							final Object[] objs = processSelectionForClipboard();
							final TextTransfer textTransfer = TextTransfer.getInstance();
							try {
								clipboard.setContents(objs, new Transfer[] { textTransfer });
							} catch (final Exception e) {
								LOG.warn(String.format("Failed to set clipboard text of %s", selection), e);
							}
						}
					});
				}

				@Override
				public void windowBaseChanged(final int windowBase, final ViewportEvent event) {
					// Range is the larger of the visible rows and the buffer's line limit, so a
					// short buffer still fills the bar. For example, 24 rows, a limit of 500 and a
					// window base of 476 give values 476, 24, 0, 500.
					final int max = Math.max(buffer.getRows(), buffer.getPage().data().getLimit());
					final int rows = buffer.getRows();
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Updating scroll bar to %d, %d, 0, %d", windowBase, buffer.getRows(), max));
					}
					runThenPaint(event, () -> {
						if (scrollBar == null) {
							return;
						}
						// The flag is set around setValues so the bar's own scroll event is
						// ignored rather than reapplied as a new window base.
						adjustingWindowBase = true;
						try {
							scrollBar.setValues(windowBase, rows, 0, max);
						} finally {
							adjustingWindowBase = false;
						}
					});
				}
			});
			setupColors();
		}
	}

	@Override
	public boolean isAntialias() {
		return antialias;
	}

	/**
	 * Check if this terminal is the focus owner.
	 *
	 * @return focused state.
	 */
	public boolean isFocused() {
		return container.isFocusControl();
	}

	@Override
	public boolean isUseSystemColors() {
		return useSystemColors;
	}

	/**
	 * Turns an SWT key press into a VDUKeyEvent, character and modifier bits and passes it to the
	 * viewport's input handler under the viewport lock.
	 */
	public void keyPressed(final KeyEvent evt) {
		if (buffer == null) {
			return;
		}

		// Presses of only Ctrl, Shift, Alt or Command carry no character and are dropped.
		if (isModifierOnlyKey(evt.keyCode, evt.character) || isDeadKey(evt.keyCode, evt.character)) {
			/* Ignore */
			return;
		}

		// With auto-repeat off, the key must be released before another press counts.
		if (!getViewport().getModes().isAutoRepeat() && pressed) {
			return;
		}

		pressed = true;

		int modifiersPressed = getModifiers(evt);
		final char characterPressed = evt.character;

		// Named keys come from the key code, with a fallback to the character for backspace,
		// escape and delete.
		VDUKeyEvent keyPressed = translateKey(evt.keyCode, evt.character, evt.stateMask);
		// For an unnamed control character, and for 0x1F always, modifiers are cleared, since the
		// character already has them applied.
		if ((keyPressed == null && characterPressed < ' ') || characterPressed == '\u001F') {
			modifiersPressed = 0;
		}
		final int fModifiersPressed = modifiersPressed;
		synchronized (buffer) {
			buffer.getInputEvents().ifPresent(ie -> ie
					.keyPressed(new VDUInput.VDUInputEvent(keyPressed, characterPressed, fModifiersPressed), false));
		}
	}

	/**
	 * Re-arms key input for keyPressed when auto-repeat is off.
	 */
	public void keyReleased(final KeyEvent evt) {
		pressed = false;
	}

	/*
	 * Implementation of MouseListener/MouseMotionListener interfaces.
	 */

	public void mouseDoubleClick(final MouseEvent evt) {

	}

	/**
	 * Records the press point, focuses the terminal and offers the press to the viewport; only an
	 * unconsumed left-button press starts a selection.
	 */
	public void mouseDown(final MouseEvent evt) {
		mouseDown = new Point(evt.x, evt.y);
		focusTerminal();
		synchronized (buffer) {

			final Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				final VDUInput ie = inputEventsOr.get();
				if (ie.mousePressed(xToColumn(evt.x), yToDisplayRow(evt.y), xToPixel(evt.x), yToPixel(evt.y), getModifiers(evt))) {
					return;
				}
			}

			// The anchor uses the nearest cell boundary and the buffer row, so the window base is
			// included.
			if (evt.button == 1) {
				selecting = true;
				buffer.select(new Cell(xToColumnRound(evt.x), yToBufferRow(evt.y)));
			}
		}
	}

	/**
	 * While selecting, sets auto-scroll from the pointer's distance outside the canvas, applies
	 * Ctrl as vertical selection and extends the selection.
	 */
	public void mouseDragged(final MouseEvent evt) {
		if (selecting) {

			// Set autoscrolling on the Y axis.
			if (evt.y < 0) {
				// Above the canvas: direction 2 with a delay of (16 - min(distance, 16)) / 16 *
				// 1000 + 15 ms. At 4 pixels above that is 12/16*1000 + 15 = 765 ms; at 16 or more
				// it is 15 ms.
				setAutoScroll(2, ((int) ((16.0F - Math.min(Math.abs((float) evt.y), 16.0F)) / 16.0F * 1000.0F)) + 15, evt.x,
						evt.y);
			} else if (evt.y > backingStore.getBounds().height) {
				// Below the canvas the same distance is divided by 100, so it speeds up faster: 4
				// pixels below gives 12/100*1000 + 15 = 135 ms.
				setAutoScroll(1,
						((int) ((16.0F - Math.min((float) evt.y - backingStore.getBounds().height, 16.0F)) / 100.0F * 1000.0F))
								+ 15,
						evt.x, evt.y);
			} else {
				// Inside the canvas, direction 0 stops any running auto-scroll.
				setAutoScroll(0, 0, evt.x, evt.y);
			}
			synchronized (buffer) {
				// Enable vertical mode
				buffer.setVerticalSelection(isDown(SWT.CTRL, evt));
			}

			// The selection grows forward when the pointer is right of where the press began.
			recalcSelection(evt.x, evt.y, mouseDown.x < evt.x); // Call this here also so that the selection gets
																	 // updated when scrolling
		}
	}

	/*
	 * Implementation of MouseMotionListener interface
	 */
	public void mouseMove(final MouseEvent evt) {
		// Motion while a button is held is treated as a drag.
		if (mouseDown != null) {
			mouseDragged(evt);
		}
	}

	/**
	 * Only reports the pointer entering; nothing else happens here whatever the handler returns.
	 */
	public void mouseEnter(final MouseEvent e) {
		synchronized (buffer) {
			final Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				final VDUInput ie = inputEventsOr.get();
				if (ie.mouseEntered(xToColumn(e.x), yToDisplayRow(e.y), xToPixel(e.x), yToPixel(e.y), getModifiers(e))) {
					return;
				}
			}
		}
	}

	public void mouseExit(final MouseEvent e) {
		synchronized (buffer) {
			final Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				final VDUInput ie = inputEventsOr.get();
				if (ie.mouseExited(xToColumn(e.x), yToDisplayRow(e.y), xToPixel(e.x), yToPixel(e.y), getModifiers(e))) {
					return;
				}
			}
		}
	}

	public void mouseHover(final MouseEvent e) {

	}

	/**
	 * Ends the drag and any auto-scroll, reports the release to the viewport, then applies
	 * multi-click selection for the left button.
	 */
	public void mouseUp(final MouseEvent evt) {
		synchronized (buffer) {
			selecting = false;
			mouseDown = null;
			// Releasing the button ends any auto-scroll the drag started.
			setAutoScroll(0, 0, 0, 0);

			// The release is always reported and its result does not stop the code below.
			buffer.getInputEvents().ifPresent(ie -> ie.mouseReleased(xToColumn(evt.x), yToDisplayRow(evt.y), xToPixel(evt.x),
					yToPixel(evt.y), getModifiers(evt)));

			if (evt.button == 1) {
				mouseDragged(evt);
				// SWT's click count picks the action: 2 selects the word and 3 the line under the
				// pointer.
				if (evt.count == 2) { // Double click selects a word.
					buffer.selectWord(xToColumn(evt.x), yToBufferRow(evt.y));
				} else if (evt.count == 3) { // Triple click selects a line.
					buffer.selectLine(yToBufferRow(evt.y));
				} else if (buffer.getSelectBegin().x() == buffer.getSelectEnd().x() && buffer.getSelectBegin().y() == buffer.getSelectEnd().y()) {
					buffer.redisplay();
				}
			}
		}
	}

	/**
	 * Fits the terminal to the container's bounds under the current strategy, sizes the canvas to
	 * whole cells and redisplays, all on the toolkit thread and under the viewport lock.
	 */
	public void recalculateFontAndDisplaySize() {
		getUIToolkit().maybeRunOnToolkitThread(() -> {
			synchronized (buffer) {
				final Rectangle available = container.getBounds();
				if (LOG.isInfoEnabled()) {
					LOG.info("bounds are " + available);
				}
				final int x = available.x;
				final int y = available.y;
				final int h = available.height;
				final int w = available.width;
				// Empty bounds mean the container has not been laid out yet, so nothing is
				// resized.
				if (x == 0 && y == 0 && w == 0 && h == 0) {
					return;
				}
				final FontManager.ManagedFont<?, ?> font = fontManager.getDefault();
				if (LOG.isInfoEnabled()) {
					LOG.info("looking for better match for " + font);
				}

				// SCREEN changes the number of rows and columns, FONT changes the cell size and
				// keeps the grid, NONE changes neither.
				switch (resizeStrategy) {
				case SCREEN:
					if (LOG.isInfoEnabled()) {
						LOG.info("Resizing screen");
					}
					// For example, a 645 by 400 area with 8 by 16 cells becomes 80 columns and 25
					// rows; leftover pixels are dropped.
					buffer.setScreenSize(w / font.charWidth(), h / font.charHeight(), false);
					break;
				case FONT:
					// Make the terminal fit with the same number of rows/col.
					final int height = h / buffer.getRows();
					// The target cell size is the area divided by the row count and the page
					// width.
					final int width = w / buffer.getPage().data().getWidth();
					fontManager.resizeFont(width, height);
					break;
				case NONE:
					if (LOG.isInfoEnabled()) {
						LOG.info("Not resizing");
					}
					break;
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("charWidth=" + font.charWidth() + ", charHeight=" + font.charHeight() + ", charDescent="
							+ font.charDescent());
				}
				// The canvas becomes a whole number of cells, never smaller than 1 by 1 pixel.
				final Point size = new Point(buffer.getColumns() * font.charWidth(),
						buffer.getRows() * font.charHeight());
				if (size.x <= 0) {
					size.x = 1;
				}
				if (size.y <= 0) {
					size.y = 1;
				}
				try {
					backingStore.setSize(size);
					layoutContainer();
				} catch (final Throwable t) {
					t.printStackTrace();
				}
				// Repaints with the new grid and font.
				buffer.redisplay();
			}
		});

	}

	/**
	 * Remove the given key listener.
	 *
	 * @param listener key listener instance.
	 */
	public void removeKeyListener(final KeyListener listener) {
		backingStore.removeKeyListener(listener);
	}

	/**
	 * Remove the given mouse button listener.
	 *
	 * @param listener mouse button listener instance.
	 */
	public void removeMouseListener(final MouseListener listener) {
		backingStore.removeMouseListener(listener);
	}

	/**
	 * Remove the given mouse motion listener.
	 *
	 * @param listener mouse motion listener instance.
	 */
	public void removeMouseMoveListener(final MouseMoveListener listener) {
		backingStore.removeMouseMoveListener(listener);
	}

	/**
	 * Set the anti aliasing level of the terminal.
	 *
	 * @param antialias <code>true</code> to enable anitalising,
	 *                  <code>false</code> to disable.
	 */
	@Override
	public void setAntialias(final boolean antialias) {
		synchronized (buffer) {
			this.antialias = antialias;
			buffer.redisplay();
		}
	}

	/**
	 * Starts, retargets or stops the auto-scroll thread. Direction 0 stops it; any other value
	 * creates and starts one if none is running, else updates the running one.
	 */
	@Override
	public void setAutoScroll(final int direction, final int delay, final int x, final int y) {
		synchronized (scrollTimerLock) {
			if (direction != 0) {
				if (scrollTimer == null) {
					scrollTimer = new ScrollTimer();
					scrollTimer.reinit(delay, direction, x, y);
					scrollTimer.startRunning();
				} else {
					scrollTimer.reinit(delay, direction, x, y);
				}
			} else if (scrollTimer != null) {
				// The stopped thread is dropped, so the next start creates a new one; a Thread can
				// only be started once.
				scrollTimer.stopRunning();
				scrollTimer = null;
			}
		}
	}

	@Override
	public void setBackgroundImage(final URL backgroundImage) {
	}

	@Override
	public void setBackgroundImageType(final BackgroundImageType backgroundImageType) {
	}

	/**
	 * Set the cursor style.
	 *
	 * @param cursorStyle new style.
	 */
	@Override
	public void setCursorStyle(final CursorStyle cursorStyle) {
		synchronized (buffer) {
			this.cursorStyle = cursorStyle;
			buffer.redisplay();
		}
	}

	/**
	 * No lock keys are reported.
	 */
	public java.util.List<LockKey> getLockKeys() {
		return Collections.emptyList();
	}

	/**
	 * Set the mouse wheel increment.
	 *
	 * @param mouseWheelIncrement increment value.
	 */
	public void setMouseWheelIncrement(final int mouseWheelIncrement) {
		this.mouseWheelIncrement = mouseWheelIncrement;
	}

	/**
	 * Set the window resize strategy to be used when the window is resized.
	 */
	public void setResizeStrategy(final ResizeStrategy strategy) {
		// The new strategy is applied at once, not just on the next resize.
		this.resizeStrategy = strategy;
		if (LOG.isInfoEnabled()) {
			LOG.info("Setting resize strategy to " + strategy);
		}
		recalculateFontAndDisplaySize();
		container.layout();
	}

	/**
	 * Set the scroll bar.
	 *
	 * @param scrollBar scroll bar instance.
	 */
	public void setScrollBar(final VDUScrollBar<?> scrollBar) {
		// A null scroll bar is ignored and the previous one is kept.
		if (scrollBar == null) {
			return;
		}
		this.scrollBar = scrollBar;
		synchronized (buffer) {
			if (buffer != null) {
				// Starts the bar at the current window base, a visible span of the row count and a
				// maximum of the page data size.
				this.scrollBar.setValues(buffer.getPage().windowBase(), buffer.getRows(), 0,
						buffer.getPage().data().getSize());
			} else {
				this.scrollBar.setValues(0, buffer.getRows() - 1, 0, 0);
			}
		}
		// User moves of the bar set the window base; changes made by windowBaseChanged are ignored
		// while adjustingWindowBase is set.
		this.scrollBar.addScrollListener(new ScrollListener() {
			public void scrollEvent(final ScrollEvent evt) {
				if (!adjustingWindowBase) {
					updateScrollBar(evt.getValue());
				}
			}
		});
	}

	public void setSetClipboardOnSelect(final boolean setClipboardOnSelect) {
		this.setClipboardOnSelect = setClipboardOnSelect;
	}

	/**
	 * Set the font used by this component.
	 *
	 * @param font font instance.
	 */
	public void setTerminalFont(final FontSpec font) {
		// Cached fonts are built for the old spec, so they are released and rebuilt on demand from
		// the new one.
		for (final FontCacheItem cacheItem : fontCaches.values()) {
			cacheItem.dispose();
		}
		fontCaches.clear();
		fontManager.setDefault(font);
		final FontData def = fontManager.getDefault().font();
		// The canvas font becomes the plain style of the new default face.
		backingStore.setFont(getCachedFont(def).defaultFont());
		if (buffer != null) {
			buffer.redisplay();
		}
	}

	@Override
	public void setUseSystemColors(final boolean useSystemColors) {
		// Does nothing unless the setting changes. Either way the viewport colours are reset
		// first.
		if (useSystemColors != this.useSystemColors) {
			this.useSystemColors = useSystemColors;
			synchronized (buffer) {
				buffer.getColors().reset();
				if (useSystemColors) {
					buffer.getColors().setBG(VDUColor.WHITE);
					buffer.getColors().setFG(VDUColor.BLACK);
					// Selection colours follow the platform's list selection colours; the rest are
					// fixed black and white.
					buffer.getColors().setMouseBG(getUIToolkit().nativeColorToLocalColor(
							swtDisplay.getSystemColor(SWT.COLOR_LIST_SELECTION).getRGB()));
					buffer.getColors().setMouseFG(getUIToolkit().nativeColorToLocalColor(
							swtDisplay.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT).getRGB()));
					buffer.getColors().setCursorBG(VDUColor.BLACK);
					buffer.getColors().setCursorFG(VDUColor.WHITE);
				}
			}
		}
	}

	protected boolean isDeadKey(final int keyCode, final char keyChar) {
		return false;
	}

	/**
	 * A press counts as modifier-only when it has no character and its key code is Ctrl, Shift,
	 * Alt or Command.
	 */
	protected boolean isModifierOnlyKey(final int keyCode, final char keyChar) {
		return keyChar == '\0' && (keyCode == SWT.CTRL || keyCode == SWT.SHIFT || keyCode == SWT.ALT
				|| keyCode == SWT.COMMAND);
	}

	/**
	 * Checked by queued UI work, which may run after the display or canvas has been disposed.
	 */
	protected boolean isStillRunning() {
		return !swtDisplay.isDisposed() && !backingStore.isDisposed();
	}

	/**
	 * Paint (and double buffer) the terminal display.
	 *
	 * @param g graphics context.
	 * @param full <code>true</code> if the full terminal should be painted.
	 */
	protected void paintTerminalBuffer(final Viewport<SWTTerminalPanel, ?> view, final GC g, final boolean full) {

		// Paints the rows marked for update, or all of them when full is set, into the given GC in
		// four steps: placements below the text, runs of cells, the line or bar cursor, then
		// placements above the text. Each run of cells sharing colours and style is drawn at once,
		// and its colours are made and released inside its loop step.
		final int xoffset = 0;
		final int yoffset = 0;

		Color fg = null;
		Color bg = null;

		// The viewport may ask for a full paint itself, for example after a major change.
		final boolean fullUpdate = full || view.isFullUpdate();
		final Set<Integer> updates = view.getUpdates();
		final int bufferWidth = view.getColumns();
		// Colours are copied so the palette used for this paint stays fixed.
		Colors colors = new Colors(view.getColors());
		// Selection and cursor colours are made once per paint and released in the finally block.
		Color selFg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(colors.getMouseFG()));
		Color selBg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(colors.getMouseBG()));
		Color cursorFg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(colors.getCursorFG()));
		Color cursorBg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(colors.getCursorBG()));
		final boolean inSelection = view.isSelected();
		final int bufferHeight = view.getRows();
		final Page page = view.getPage();
		final int cursorY = page.cursorY();
		int cursorX = page.cursorX();
		// A cursor past the last column is drawn in the last one: with 80 columns, cursorX 80
		// becomes 79.
		if (cursorX >= bufferWidth) {
			cursorX = bufferWidth - 1;
		}
		final Cell selectBegin = view.getSelectBegin();
		final Cell selectEnd = view.getSelectEnd();
		final Placements placements = page.placements();
		final int charWidth = getCharacterWidth();
		final int charHeight = getCharacterHeight();
		final int charDescent = fontManager.getDefault().charDescent();

		final BufferData bufferData = page.data();
		if (LOG.isTraceEnabled()) {
			if (fullUpdate) {
				LOG.trace("**** Full buffer paint ****");
			} else {
				LOG.trace("**** Partial buffer paint ****");
				final List<String> updating = new ArrayList<String>();
				for (int bufferLine = 0; bufferLine < bufferHeight; bufferLine++) {
					if (fullUpdate || updates.contains(bufferLine + 1)) {
						updating.add(String.valueOf(bufferLine));
					}
				}
				LOG.trace("**** Partial buffer paint. Lines " + String.join(",", updating) + " ****");
			}

		}

		try {

			/*
			 * Paint all placements
			 */
			paintPlacements(g, fullUpdate, updates, bufferHeight, placements, Integer.MIN_VALUE, -1, charWidth, charHeight);

			// For each line that we have to update on the screen
			for (int bufferLine = 0; bufferLine < bufferHeight; bufferLine++) {

				if (fullUpdate || updates.contains(bufferLine)) {

					// Rows past the viewport's display rows are painted as empty rows with direct
					// colours of 0.
					final boolean rowIsInBuffer = bufferLine < view.getDisplayRows();

					final LineData lineData = rowIsInBuffer ? bufferData.get(bufferLine) : bufferData.emptyRow();
					final CharBuffer charArray = lineData.getCharacters();
					final IntBuffer charAttributes = lineData.getAttributes();
					final IntBuffer directBackground = lineData.getRGBBackground();
					final IntBuffer directForeground = lineData.getRGBForeground();

					final byte currLineAttribute = lineData.getLineAttributes();

					// The step is one run, not one cell; the loop jumps over the run's width at
					// the end.
					for (int c = 0; c < bufferWidth && c < lineData.getLimit(); ++c) {
						final int bufferColumn = c;

						final int currAttr = charAttributes.get(bufferColumn);
						final int currDirectFg = rowIsInBuffer ? directForeground.get(bufferColumn) : 0;
						final int currDirectBg = rowIsInBuffer ? directBackground.get(bufferColumn) : 0;

						// Unless COLOR_FG or RGB_FG is set, the widget foreground is used. Otherwise the
						// colors object decodes the cell's palette or direct RGB value.
						if ((currAttr & Colors.COLOR_FG) == 0 && (currAttr & Colors.RGB_FG) == 0) {
							fg = new Color(swtDisplay, backingStore.getForeground().getRGB());
						} else {
							fg = new Color(swtDisplay,
									uiToolkit.localColorToNativeColor(colors.decodeFG(currAttr, currDirectFg)));
						}
						// Same rule for the background, using bits COLOR_BG and RGB_BG and the direct
						// background value.
						if ((currAttr & Colors.COLOR_BG) == 0 && (currAttr & Colors.RGB_BG) == 0) {
							bg = new Color(swtDisplay, backingStore.getBackground().getRGB());
						} else {
							bg = new Color(swtDisplay,
									uiToolkit.localColorToNativeColor(colors.decodeBG(currAttr, currDirectBg)));
						}

						// The column counts code points, so it is turned into a char offset first;
						// a surrogate pair takes two chars.
						final int thisCp = Character.codePointAt(charArray, Character.offsetByCodePoints(charArray, 0, bufferColumn));
						final FontManager.ManagedFont<?, ?> resolvedFont = fontManager.resolve(thisCp);
						// Soft fonts draw their own glyphs, so only native fonts set the GC font.
						// Bold and italic pick the style from the cache.
						if (!resolvedFont.soft()) {
							final FontManager.NativeFont<FontData> charFontData = (FontManager.NativeFont<FontData>) resolvedFont;
							final FontCacheItem cachedNativeFont = getCachedFont(charFontData.font());
							if (colors.decodeBold(currAttr)) {
								if (colors.decodeItalic(currAttr)) {
									g.setFont(cachedNativeFont.boldItalicFont());
								} else {
									g.setFont(cachedNativeFont.boldFont());
								}

								// A configured bold colour replaces the foreground of bold cells.
								final VDUColor bold = colors.getBold();
								if (null != bold) {
									fg.dispose();
									fg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(bold));
								}
							} else if (colors.decodeItalic(currAttr)) {
								g.setFont(cachedNativeFont.italicFont());
							} else {
								g.setFont(cachedNativeFont.defaultFont());
							}
						}

						// The LOW bit darkens the foreground to 80% of each channel, for example
						// (200,100,50) becomes (160,80,40).
						if ((currAttr & Colors.LOW) != 0) {
							RGB rgbv = fg.getRGB();
							fg.dispose();
							fg = new Color(swtDisplay, darken(rgbv));
						}

						// The INVERT bit swaps foreground and background when no invert color is
						// configured. Otherwise the configured invert color is used as the
						// background, and the bold color (or the old background) as the
						// foreground.
						if ((currAttr & Colors.INVERT) != 0) {
							final VDUColor invert = colors.getInvert();
							if (null == invert) {
								final Color swapc = bg;
								bg = fg;
								fg = swapc;
							} else {
								final VDUColor bold = colors.getBold();
								fg.dispose();
								if (null == bold) {
									fg = bg;
								} else {
									fg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(bold));
									bg.dispose();
								}
								bg = new Color(swtDisplay, uiToolkit.localColorToNativeColor(invert));
							}
						}

						// (re)activate additional color schemes...
						final boolean swapColors = view.isSwapColors();
						// A viewport-wide colour swap applies after the cell's own attributes and
						// is undone after the run.
						if (swapColors) {
							final Color swapc = fg;
							fg = bg;
							bg = swapc;
						}

						// Measures from the start of the row, so earlier wide characters push this
						// one right.
						final int charX = calcCharacterX(xoffset, bufferColumn, charArray, g.getFont().getFontData()[0]);
						final int charY = bufferLine * charHeight + yoffset;
						// Bottom pixel row of the cell, used for soft-font underlines.
						final int cursorLineY = charY + charHeight - 1;

						// Out-of-range defaults mean no column matches when the row is not
						// selected.
						int selectStartColumn = 9999;
						int selectEndColumn = -1;
						boolean inSelectionLine = false;
						boolean inSelectionRange = false;

						// Rows between the begin and end rows are selected; the end column is
						// exclusive.
						if ((inSelection) && ((bufferLine >= selectBegin.y()) && (bufferLine <= selectEnd.y()))) {
							inSelectionLine = true;
							// Vertical selection uses the same column span on every row. Otherwise
							// the first row starts at the begin column, other rows at 0, the last
							// row ends at the end column and other rows end at the column count.
							selectStartColumn = view.isVerticalSelection() ? selectBegin.x()
									: (bufferLine == selectBegin.y()) ? selectBegin.x() : 0;
							selectEndColumn = view.isVerticalSelection() ? selectEnd.x()
									: (bufferLine == selectEnd.y()
											? (bufferLine == selectBegin.y()) ? selectEnd.x() : selectEnd.x()
											: view.getColumns());
							if ((bufferColumn >= selectStartColumn) && (bufferColumn < selectEndColumn)) {
								inSelectionRange = true;
							}
						}

						// Counts how many cells from here share the same attributes, colours,
						// selection state and cursor state, so they can be painted together.
						final int charactersToPrint = TerminalUtil.getRunWidth(fontManager, this, bufferWidth, charAttributes,
								directForeground, directBackground, charArray, bufferLine, bufferColumn, currAttr, currDirectBg,
								currDirectFg, selectStartColumn, selectEndColumn, inSelectionLine, inSelectionRange, cursorX, cursorY, 1);

						// Mouse cursor / Block cursor
						if (bufferColumn == cursorX && bufferLine == cursorY && view.isCursorOn()
								&& cursorStyle == CursorStyle.BLOCK) {
							if (view.isCursorOn()) {
								g.setBackground(cursorBg);
								g.setForeground(cursorFg);
							} else {
								g.setBackground(cursorFg);
								g.setForeground(cursorBg);
							}
						} else if (inSelectionRange) {
							g.setBackground(selBg);
							g.setForeground(selFg);
						} else {
							g.setBackground(bg);
							g.setForeground(fg);
						}

						// Line attribute bits choose a scale transform. Since charX is not halved,
						// column 3 of 8-pixel cells starts at 24, which maps to device x 48, so
						// each cell is twice as wide.
						if (rowIsInBuffer) {

							// If its a double width line, then it takes twice as many characters
							if ((currLineAttribute & 1) != 0) {

								// Under a 2x scale, y charY/2 lands at device y charY, and the
								// clip keeps drawing inside the run.
								final Transform transform = new Transform(swtDisplay);
								transform.scale(2, 2);
								final Rectangle oclip = g.getClipping();
								g.setTransform(transform);
								g.setClipping(new Rectangle(charX, charY / 2, charactersToPrint * charWidth, charHeight));
								paintString(view, g, charArray, charX, charY / 2, bg, fg, currAttr, bufferColumn, xoffset, cursorLineY,
										charactersToPrint, bufferLine, charWidth, charHeight, charDescent, resolvedFont);
								if (oclip != null) {
									g.setClipping(oclip);
								}
								g.setTransform(null);
								transform.dispose();

							} else if ((currLineAttribute & 2) != 0) {
								// Drawing starts a cell higher at (charY - charHeight)/2 under the
								// 2x scale, and the clip is half a cell high, so only the lower
								// half of the doubled glyphs lands on this row.
								final Transform transform = new Transform(swtDisplay);
								transform.scale(2, 2);
								final Rectangle oclip = g.getClipping();
								g.setTransform(transform);
								g.setClipping(new Rectangle(charX, charY / 2, charactersToPrint * charWidth, charHeight / 2));
								paintString(view, g, charArray, charX, (charY - charHeight) / 2, bg, fg, currAttr, bufferColumn, xoffset,
										cursorLineY, charactersToPrint, bufferLine, charWidth, charHeight, charDescent, resolvedFont);
								if (oclip != null) {
									g.setClipping(oclip);
								}
								g.setTransform(null);
								transform.dispose();
							} else if ((currLineAttribute & 4) != 0) {
								// Only the width is doubled; the height is unchanged.
								final Transform transform = new Transform(swtDisplay);
								transform.scale(2, 1);
								g.setTransform(transform);
								paintString(view, g, charArray, charX, charY, bg, fg, currAttr, bufferColumn, xoffset, cursorLineY,
										charactersToPrint, bufferLine, charWidth, charHeight, charDescent, resolvedFont);
								g.setTransform(null);
								transform.dispose();
							} else {
								paintString(view, g, charArray, charX, charY, bg, fg, currAttr, bufferColumn, xoffset, cursorLineY,
										charactersToPrint, bufferLine, charWidth, charHeight, charDescent, resolvedFont);
							}
						} else {
							// Rows outside the buffer get only their background.
							g.fillRectangle(charX, charY, charWidth * charactersToPrint, charHeight);
						}

						// Skips the rest of the run; the loop's own increment adds the last 1.
						c += charactersToPrint - 1;

						// Swap the foregrounds and backgrounds back again
						if (swapColors) {
							final Color swapc = fg;
							fg = bg;
							bg = swapc;
						}
						// Each run makes its own colors, so they are released once it is painted.
						fg.dispose();
						bg.dispose();

					}

					// LINE and BAR cursors are drawn over the row after its text; BLOCK was drawn
					// as part of the cell colours.
					if (view.isCursorOn() && cursorY == bufferLine) {
						final int cx = calcCharacterX(xoffset, cursorX, charArray, g.getFont().getFontData()[0]);
						// Bottom pixel of the cursor row: cursorY 3 with 16-pixel cells gives 63.
						final int ty = (((cursorY + 1) * charHeight) + yoffset) - 1;
						// The 'underscore' cursor
						if (cursorStyle == CursorStyle.LINE) {
							g.setForeground(cursorBg);
							g.drawLine(cx, ty, cx + charWidth, ty);
						} else if (cursorStyle == CursorStyle.BAR) {
							g.setForeground(cursorBg);
							// The bar runs up one cell height from the bottom pixel at the
							// cursor's left edge.
							g.drawLine(cx, ty, cx, ty - charHeight);
						}
					}
				}
			}
			/*
			 * Paint all placements in front
			 */
			paintPlacements(g, fullUpdate, updates, bufferHeight, placements, 0, Integer.MAX_VALUE, charWidth, charHeight);
		} catch (final Throwable ex) {
			LOG.error("Failed to paint.", ex);
			ex.printStackTrace();
		} finally {
			// Releases whatever colours are still held if painting stops part-way.
			if (fg != null) {
				fg.dispose();
			}
			if (bg != null) {
				bg.dispose();
			}
			if (selFg != null) {
				selFg.dispose();
			}
			if (selBg != null) {
				selBg.dispose();
			}
			cursorFg.dispose();
			cursorBg.dispose();
		}
	}

	/**
	 * Sums the pixel widths of the code points before bufferColumn, each getCharacterColumns(cp)
	 * cells wide. With 8-pixel cells and a second code point that spans 2 cells, column 2 starts
	 * at 8 + 16 = 24.
	 */
	private int calcCharacterX(final int xoffset, final int bufferColumn, final CharBuffer chars, final FontData font) {
		int x = xoffset;
		int cp;
		for (int i = 0, c = 0; c < bufferColumn; i += Character.charCount(cp), c++) {
			cp = Character.codePointAt(chars, i);
			final int cw = getCharacterColumns(cp);
			x += getCharacterWidth() * cw;
		}
		return x;
	}

	/**
	 * Keyed by face name only, so two FontData of the same name but different heights share the
	 * first entry and its size.
	 */
	private FontCacheItem getCachedFont(final FontData fd) {
		FontCacheItem fc = fontCaches.get(fd.getName());
		if (fc == null) {
			fc = new FontCacheItem(fd);
			fontCaches.put(fd.getName(), fc);
		}
		return fc;
	}

	/**
	 * Gives the clipboard payload; the single element matches the single TextTransfer used with
	 * it.
	 */
	protected Object[] processSelectionForClipboard() {
		synchronized (buffer) {
			return new Object[] { buffer.getSelection() };
		}
	}

	/**
	 * Paints image placements whose z-order falls between minZ and maxZ, over all rows on a full
	 * paint or only the updated rows otherwise.
	 */
	private void paintPlacements(final GC g, final boolean fullUpdate, final Set<Integer> updates, final int bufferHeight,
			final Placements placements, int minZ, int maxZ, int charWidth, int charHeight) {
		if (fullUpdate) {
			for (final Placement placement : placements.intersects(getViewport(), 0, bufferHeight, minZ, maxZ)) {
				paintPlacement(g, placement, charWidth, charHeight);
			}
		} else {
			for (final Placement placement : placements.intersects(getViewport(), updates, minZ, maxZ)) {
				paintPlacement(g, placement, charWidth, charHeight);
			}
		}
	}

	/**
	 * Draws one placement at its cell position plus its pixel offsets, at its own size with no
	 * scaling.
	 */
	private void paintPlacement(final GC g, final Placement placement, int charWidth, int charHeight) {
		int displayXOffset = calcXOffset();
		int displayYOffset = calcYOffset();
		final Image image = imageSupport.getImage(placement.imageId());
		if (image != null) {
			// A width or height of 0 means the image's own size.
			int iw = placement.w();
			if (iw == 0) {
				iw = image.getBounds().width;
			}
			int ih = placement.h();
			if (ih == 0) {
				ih = image.getBounds().height;
			}
			// For example, row 2 and column 5 with 8 by 16 cells and offsets (3, 4) draw at (43,
			// 36).
			final int charY = (placement.row() * charHeight) + displayYOffset;
			final int charX = (placement.col() * charWidth) + displayXOffset;
			int sx = charX + placement.xoffset();
			int sy = charY + placement.yoffset();
			// The source rectangle starts at the placement's x and y inside the image.
			g.drawImage(image, placement.x(), placement.y(), iw, ih, sx, sy, iw, ih);
		}
	}

	/**
	 * Moves the view by val lines, never below 0: base 1 moved by -3 becomes 0.
	 */
	private void adjustWindowBase(final int val) {
		synchronized (buffer) {
			buffer.setWindowBase(Math.max(0, buffer.getPage().windowBase() + val));
		}
	}

	/**
	 * Scales each channel to 80%, truncating: 201 becomes 160.
	 */
	private RGB darken(RGB clr) {
		int r = (int) max(clr.red * 0.8, 0);
		int g = (int) max(clr.green * 0.8, 0);
		int b = (int) max(clr.blue * 0.8, 0);
		return new RGB(r, g, b);
	}

	/**
	 * Modifier bits sent to the viewport: Shift 1, Alt 2, Ctrl 4, Command 32.
	 */
	private int getModifiers(final Event e) {
		return (isDown(SWT.CTRL, e) ? 4 : 0)
				| (isDown(SWT.SHIFT, e) ? 1 : 0)
				| (isDown(SWT.ALT, e) ? 2 : 0)
				| (isDown(SWT.COMMAND, e) ? 32 : 0);
	}

	private int getModifiers(final KeyEvent e) {
		return (isDown(SWT.CTRL, e) ? 4 : 0)
				| (isDown(SWT.SHIFT, e) ? 1 : 0)
				| (isDown(SWT.ALT, e) ? 2 : 0)
				| (isDown(SWT.COMMAND, e) ? 32 : 0);
	}

	/**
	 * Mouse events add the button: 16 for button 1, 32 for button 2 and 64 for button 3.
	 */
	private int getModifiers(final MouseEvent e) {
		return (isDown(SWT.CTRL, e) ? 4 : 0)
				| (isDown(SWT.SHIFT, e) ? 1 : 0)
				| (isDown(SWT.ALT, e) ? 2 : 0)
				| (isDown(SWT.COMMAND, e) ? 32 : 0) | (e.button == 1 ? 16 : 0)
				| (e.button == 2 ? 32 : 0) | (e.button == 3 ? 64 : 0);
	}

	private boolean isDown(final int modifier, final Event evt) {
		return (evt.stateMask & modifier) != 0;
	}

	private boolean isDown(final int modifier, final KeyEvent evt) {
		return (evt.stateMask & modifier) != 0;
	}

	private boolean isDown(final int modifier, final MouseEvent evt) {
		return (evt.stateMask & modifier) != 0;
	}

	/**
	 * Zero margins make the canvas fill the container exactly.
	 */
	private void layoutContainer() {
		containerLayout.marginWidth = 0;
		containerLayout.marginHeight = 0;
		container.redraw();
		container.layout();
	}

	private double max(double f1, double f2) {
		return f1 < f2 ? f2 : f1;
	}

	/**
	 * Paints one run starting at code point bufferColumn: one background fill for the whole run,
	 * then each code point's glyph and its underline and strikethrough, moving right by its column
	 * width.
	 */
	private void paintString(final Viewport<SWTTerminalPanel, ?> view, final GC g, final CharBuffer chars, final int x, final int y,
			final Color bg, final Color fg, final int currAttr, final int bufferColumn, final int xoffset, final int cursorLineY,
			final int codepointsToPrint, final int bufferLine, int charWidth, int charHeight, int charDescent,
			final FontManager.ManagedFont<?, ?> resolvedFont) {
		// The run start is turned from a code point index into a char offset.
		int index = Character.offsetByCodePoints(chars, 0, bufferColumn);

		// Draw the background
		g.fillRectangle(x, y, charWidth * codepointsToPrint, charHeight);

		Colors colors = getViewport().getColors();
		int xx = x;
		for (int i = 0; i < codepointsToPrint; i++) {
			final boolean blink = colors.decodeBlink(currAttr);
			final boolean conceal = (currAttr & Colors.INVISIBLE) != 0;
			final int codepoint = Character.codePointAt(chars, index);
			final int len = Character.charCount(codepoint);
			final int cols = getCharacterColumns(codepoint);
			// Concealed cells, and blinking cells while blink is off, keep only their background.
			if (!conceal && (!blink || (blink && view.isBlinkOn()))) {
				// Soft-font glyphs are drawn through a canvas that paints with the GC background,
				// so it is set to the foreground colour while the glyph is drawn.
				if (resolvedFont.soft()) {
					g.setBackground(bg);
					g.fillRectangle(xx, y, charWidth, charHeight);
					if (!conceal && (!blink || (blink && view.isBlinkOn()))) {
						g.setBackground(fg);
						((SoftFont) resolvedFont.font()).drawChar(new SWTCharacterCanvas(g), codepoint, xx, y, charWidth, charHeight,
								imageSupport);
						g.setBackground(bg);
						if (colors.decodeUnderline(currAttr)) {
							g.drawLine(xx, cursorLineY, (bufferColumn * charWidth) + charWidth + xoffset, cursorLineY);
						}
						if (colors.decodeStrikethrough(currAttr)) {
							g.drawLine(xx, cursorLineY - (charHeight / 2), (bufferColumn * charWidth) + charWidth + xoffset,
									cursorLineY);
						}
					}
				} else {
					// Native fonts draw the code point as text at the cell's top left.
					g.drawString(Character.toString(codepoint), xx, y);
				}

				// Underline sits half the font descent above the cell bottom: with 16-pixel cells
				// and a descent of 4 it is at y + 14.
				if (colors.decodeUnderline(currAttr)) {
					g.drawLine(xx, y + charHeight - (charDescent / 2), xx + cols * charWidth,
							y + charHeight - (charDescent / 2));
				}

				// Strikethrough crosses the vertical middle of the cell.
				if (colors.decodeStrikethrough(currAttr)) {
					g.drawLine(xx, y + charHeight / 2, xx + cols * charWidth, y + charHeight / 2);
				}
			}
			// Moves on by the code point's char count and its column width.
			index += len;
			xx += cols * charWidth;
		}
	}

	/**
	 * Runs the optional task and repaints the offscreen image on the toolkit thread, then asks the
	 * canvas to redraw, which copies the image.
	 */
	private void runThenPaint(final ViewportEvent event, final Runnable r) {
		Viewport<SWTTerminalPanel, ?> viewport = event.viewport();
		getUIToolkit().runOnToolkitThread(() -> {
			if (isStillRunning()) {
				if (r != null)
					r.run();

				// A major change drops the image so it is rebuilt and painted in full.
				if (event.isMajorChange()) {
					// Mark the double buffer as suspect and it will
					// be regenerated in the paint routine.
					bufferImage = null;
				}

				// Get the area we will be drawing in
				final Rectangle size = backingStore.getBounds();

				// Paint nothing if one of the bounds is zero.
				if (size.width == 0 || size.height == 0) {
					if (LOG.isInfoEnabled()) {
						LOG.info("One of the bounds is zero so we have nothing to draw " + size);
					}
					return;
				}
				// Only a new or resized image forces a full paint; otherwise only the viewport's
				// updated rows are drawn.
				boolean full = false;

				// Check the the double buffer image exists and is the correct size and
				// create it if it doesn't.
				if (bufferImage == null || bufferImage.getBounds().width != size.width
						|| bufferImage.getBounds().height != size.height) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Component bounds have changed, resetting double buffer");
					}
					if (bufferImage != null) {
						bufferImage.dispose();
					}
					// A new image is first filled with the canvas background so cells that are
					// never painted do not show garbage.
					bufferImage = new Image(swtDisplay, size.width, size.height);
					final GC bufferGC = new GC(bufferImage);
					Color col = new Color(swtDisplay, backingStore.getBackground().getRGB());
					bufferGC.setBackground(col);
					bufferGC.fillRectangle(0, 0, size.width, size.height);
					bufferGC.dispose();
					col.dispose();
					full = true;
				}
				final GC bufferGC = new GC(bufferImage);

				// Paint the terminal with the double buffer graphics
				paintTerminalBuffer(viewport, bufferGC, full);
				bufferGC.dispose();

				// Queues an SWT paint, whose listener copies the image to the screen.
				backingStore.redraw();

			}
		});
	}

	/**
	 * Sets the canvas and container to the viewport's default colours; cells with no colour of
	 * their own are painted in the canvas colours.
	 */
	private void setupColors() {
		synchronized (buffer) {
			Color col = new Color(swtDisplay, uiToolkit.localColorToNativeColor(buffer.getColors().getBG()));
			backingStore.setBackground(col);
			container.setBackground(col);
			col = new Color(swtDisplay, uiToolkit.localColorToNativeColor(buffer.getColors().getFG()));
			backingStore.setForeground(col);
			container.setForeground(col);
		}
	}

	/**
	 * Maps an SWT key code to a VDUKeyEvent, or null for keys the switch does not list. Those then
	 * reach the viewport only as a character.
	 */
	private VDUKeyEvent translateKey(final int keyCode, final int keyChar, final int stateMask) {
		VDUKeyEvent key = null;
		switch (keyCode) {
		case SWT.BS:
			key = VDUKeyEvent.BACK_SPACE;
			break;
		case SWT.CR:
			key = VDUKeyEvent.ENTER;
			break;
		case SWT.ESC:
			key = VDUKeyEvent.ESCAPE;
			break;
		case SWT.DEL:
			key = VDUKeyEvent.DELETE;
			break;

		case SWT.ARROW_UP:
			key = VDUKeyEvent.UP;
			break;
		case SWT.ARROW_DOWN:
			key = VDUKeyEvent.DOWN;
			break;
		case SWT.ARROW_LEFT:
			key = VDUKeyEvent.LEFT;
			break;
		case SWT.ARROW_RIGHT:
			key = VDUKeyEvent.RIGHT;
			break;
		case SWT.PAGE_UP:
			key = VDUKeyEvent.PAGE_UP;
			break;
		case SWT.PAGE_DOWN:
			key = VDUKeyEvent.PAGE_DOWN;
			break;
		case SWT.HOME:
			key = VDUKeyEvent.HOME;
			break;
		case SWT.END:
			key = VDUKeyEvent.END;
			break;
		case SWT.INSERT:
			key = VDUKeyEvent.INSERT;
			break;
		case SWT.F1:
			key = VDUKeyEvent.F1;
			break;
		case SWT.F2:
			key = VDUKeyEvent.F2;
			break;
		case SWT.F3:
			key = VDUKeyEvent.F3;
			break;
		case SWT.F4:
			key = VDUKeyEvent.F4;
			break;
		case SWT.F5:
			key = VDUKeyEvent.F5;
			break;
		case SWT.F6:
			key = VDUKeyEvent.F6;
			break;
		case SWT.F7:
			key = VDUKeyEvent.F7;
			break;
		case SWT.F8:
			key = VDUKeyEvent.F8;
			break;
		case SWT.F9:
			key = VDUKeyEvent.F9;
			break;
		case SWT.F10:
			key = VDUKeyEvent.F10;
			break;
		case SWT.F11:
			key = VDUKeyEvent.F11;
			break;
		case SWT.F12:
			key = VDUKeyEvent.F12;
			break;
		case SWT.KEYPAD_MULTIPLY:
			key = VDUKeyEvent.NUMPAD_MULTIPLY;
			break;
		case SWT.KEYPAD_ADD:
			key = VDUKeyEvent.NUMPAD_ADD;
			break;
		case SWT.KEYPAD_SUBTRACT:
			key = VDUKeyEvent.NUMPAD_SUBTRACT;
			break;
		case SWT.KEYPAD_DECIMAL:
			key = VDUKeyEvent.NUMPAD_DECIMAL;
			break;
		case SWT.KEYPAD_DIVIDE:
			key = VDUKeyEvent.NUMPAD_DIVIDE;
			break;
		case SWT.KEYPAD_0:
			key = VDUKeyEvent.NUMPAD_0;
			break;
		case SWT.KEYPAD_1:
			key = VDUKeyEvent.NUMPAD_1;
			break;
		case SWT.KEYPAD_2:
			key = VDUKeyEvent.NUMPAD_2;
			break;
		case SWT.KEYPAD_3:
			key = VDUKeyEvent.NUMPAD_3;
			break;
		case SWT.KEYPAD_4:
			key = VDUKeyEvent.NUMPAD_4;
			break;
		case SWT.KEYPAD_5:
			key = VDUKeyEvent.NUMPAD_5;
			break;
		case SWT.KEYPAD_6:
			key = VDUKeyEvent.NUMPAD_6;
			break;
		case SWT.KEYPAD_7:
			key = VDUKeyEvent.NUMPAD_7;
			break;
		case SWT.KEYPAD_8:
			key = VDUKeyEvent.NUMPAD_8;
			break;
		case SWT.KEYPAD_9:
			key = VDUKeyEvent.NUMPAD_9;
			break;
		case SWT.KEYPAD_CR:
			key = VDUKeyEvent.NUMPAD_ENTER;
			break;
		case SWT.CAPS_LOCK:
			key = VDUKeyEvent.CAPS_LOCK;
			break;
		case SWT.NUM_LOCK:
			key = VDUKeyEvent.NUM_LOCK;
			break;
		}

		// Some platforms report backspace, escape or delete only as the character, so the
		// character is checked when the key code matched nothing.
		if (key == null)
			switch (keyChar) {
			case SWT.BS:
				key = VDUKeyEvent.BACK_SPACE;
				break;
			case SWT.ESC:
				key = VDUKeyEvent.ESCAPE;
				break;
			case SWT.DEL:
				key = VDUKeyEvent.DELETE;
				break;
			}

		return key;
	}

	/**
	 * Applies a window base set by the user from the scroll bar, then returns focus to the
	 * terminal.
	 */
	private void updateScrollBar(final int windowBase) {
		synchronized (buffer) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Updating window base to " + windowBase);
			}
			buffer.setWindowBase(windowBase);
			focusTerminal();
		}
	}

	/**
	 * Recalulate the selection using the current x,y coordinates. This is used when
	 * auto scrolling the selection and the mouse coordinates have not changed as
	 * the display moves underneath.
	 */
	private void recalcSelection(final int x, final int y, final boolean forward) {
		// The forward flag tells the viewport which way the selection grows.
		synchronized (buffer) {
			buffer.extendSelection(xToColumnRound(x), yToBufferRow(y), forward);
		}
	}

	/**
	 * Screen row, with no window base: y = 40 with 16-pixel rows gives 2.
	 */
	private int yToDisplayRow(final int y) {
		return (y - calcYOffset()) / getCharacterHeight();
	}

	/**
	 * Buffer row: the screen row plus the current window base.
	 */
	private int yToBufferRow(final int y) {
		return yToDisplayRow(y) + buffer.getPage().windowBase();
	}

	private int yToPixel(final int y) {
		return y - calcYOffset();
	}

	private int xToColumn(final int x) {
		return (x - calcXOffset()) / getCharacterWidth();
	}

	private int xToPixel(final int x) {
		return x - calcXOffset();
	}

	/**
	 * Rounds to the nearest cell boundary, not down: with 8-pixel cells, x = 13 gives 2 here but
	 * column 1 from xToColumn.
	 */
	private int xToColumnRound(final int x) {
		return (int) Math.round((x - calcXOffset()) / (double) getCharacterWidth());
	}

	/**
	 * Canvas size in pixels, which recalculateFontAndDisplaySize keeps to whole cells.
	 */
	@Override
	public int getDisplayHeight() {
		return backingStore.getBounds().height;
	}

	@Override
	public int getDisplayWidth() {
		return backingStore.getBounds().width;
	}

}
