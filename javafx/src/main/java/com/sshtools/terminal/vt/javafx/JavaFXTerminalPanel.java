package com.sshtools.terminal.vt.javafx;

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
import com.sshtools.terminal.emulation.VDUInput.VDUInputEvent;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.WindowManager;
import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.buffer.LineData;
import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.emulation.emulator.PointerShape;
import com.sshtools.terminal.emulation.events.PointerShapeListener;
import com.sshtools.terminal.emulation.events.ScrollListener;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontManager.ManagedFont;
import com.sshtools.terminal.emulation.fonts.FontManager.NativeFont;
import com.sshtools.terminal.emulation.fonts.FontSpec;
import com.sshtools.terminal.emulation.fonts.SoftFont;
import com.sshtools.terminal.emulation.images.ImageSupport;
import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.placements.Placements;
import com.sshtools.terminal.emulation.util.Cell;
import com.sshtools.terminal.emulation.util.TerminalUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollBar;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXTerminalPanel implements VDUDisplay<TerminalViewport<JavaFXTerminalPanel, ? extends Modes, ?>>,
		ScrollListener, PointerShapeListener {

	static boolean PAINT_MAX_STRING_LENGTH = "true"
			.equals(System.getProperty("terminal.javafx.paintMaxStringLength", "false"));
	static Map<KeyCode, VDUKeyEvent> keyCodeTranslations = new HashMap<>();
	static Logger LOG;

	static {
		try (InputStream in = JavaFXTerminalPanel.class.getResourceAsStream("keyCodeTranslations.properties")) {
			Properties p = new Properties();
			p.load(in);
			p.forEach((k, v) -> keyCodeTranslations.put(KeyCode.valueOf((String) k), VDUKeyEvent.valueOf((String) v)));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		LOG = LoggerFactory.getLogger(JavaFXTerminalPanel.class);

	}

	private boolean adjustingWindowBase;
	private boolean antialias;
	private AudioSystem audioSystem;
	private TerminalViewport<JavaFXTerminalPanel, ? extends Modes, ?> buffer;
	private Canvas canvas;
	private Clipboard clipboard;
	private CursorStyle cursorStyle = CursorStyle.BLOCK;

	private StackPane pane;
	private Point2D mouseDown;
	private int mouseWheelIncrement = 3;
	private boolean autoRepeat;
	private ResizeStrategy resizeStrategy = ResizeStrategy.NONE;
	private VDUScrollBar<ScrollBar> scrollBar;
	private ScrollTimer scrollTimer;

	private boolean setClipboardOnSelect;
	private UIToolkit<Font, Color> uiToolkit;
	private FontManager<Font> fontManager;
	private WindowManager windowManager;
	private ImageSupport<Image> imageSupport;
	private boolean selecting;
	private AtomicLong updates = new AtomicLong();
	private Optional<EventHandler<? super KeyEvent>> onBeforeKeyReleased = Optional.empty();
	private Optional<EventHandler<? super KeyEvent>> onBeforeKeyPressed = Optional.empty();
	private Optional<EventHandler<? super KeyEvent>> onBeforeKeyTyped = Optional.empty();

	private boolean eventsEnabled = true;
	private BackgroundImageType backgroundImageType = BackgroundImageType.NONE;
	private URL backgroundImage;
	private AnimationTimer animTimer;

	private boolean initialised;
	private boolean adjusting;

	private Map<KeyCode, String> pressed = new HashMap<>();
	private TerminalLayout anchor;
	private boolean canAutoRepeat;

	private KeyCode lastPressed;

	private JavaFXTerminalPanel(Builder builder) {
		audioSystem = builder.audioSystem.orElseGet(() -> new JavaFXAudioSystem());
		clipboard = Clipboard.getSystemClipboard();
		imageSupport = builder.imageSupport.orElseGet(() -> new JavaFXImageSupport());
		uiToolkit = builder.uiToolkit.orElseGet(() -> new JavaFXUIToolkit());
		windowManager = new JavaFXUIWindowManager(this);
		fontManager = builder.fontManager.orElseGet(() -> new FontManager.Builder<Font>(uiToolkit).build());
		buffer = builder.buffer.orElseGet(() -> new DECEmulator<JavaFXTerminalPanel>());
		canvas = new Canvas(640, 480) {

			public boolean isResizable() {
				return true;
			}

			public double maxHeight(double width) {
				switch (getResizeStrategy()) {
				case FONT:
					return prefHeight(width);
				default:
					return Double.POSITIVE_INFINITY;
				}
			}

			public double maxWidth(double height) {
				switch (getResizeStrategy()) {
				case FONT:
					return prefWidth(height);
				default:
					return Double.POSITIVE_INFINITY;
				}
			}

			public double minWidth(double height) {
				switch (getResizeStrategy()) {
				case FONT:
					return prefWidth(height);
				default:
					return 10;
				}
			}

			public double minHeight(double width) {
				switch (getResizeStrategy()) {
				case FONT:
					return prefHeight(width);
				default:
					return 10;
				}
			}

			@Override
			public void resize(double width, double height) {
				if (width != getWidth() && height == getHeight()) {
					setWidth(width);
				} else if (width == getWidth() && height != getHeight()) {
					setHeight(height);
				} else if (width != getWidth() && height != getHeight()) {
					adjusting = !initialised;
					try {
						setWidth(width);
						setHeight(height);
					} finally {
						adjusting = false;
					}
				}
			}

			public double prefWidth(double height) {
				int cw = getCharacterWidth();
				int nx = buffer.getColumns() * cw;
				if (nx <= 0)
					nx = 1;
				return nx;
			}

			public double prefHeight(double width) {
				int ch = getCharacterHeight();
				int ny = buffer.getRows() * ch;
				if (ny <= 0)
					ny = 1;
				return ny;
			}
		};
		canvas.setId("terminal-canvas");
		canvas.getStyleClass().add("terminal-canvases");
		canvas.setFocusTraversable(true);
		canvas.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				if (newValue.getWidth() != 0 && newValue.getHeight() != 0) {
					if (isShowing() && !adjusting) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Canvas bounds change");
						}
						recalculateFontAndDisplaySize();
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Skipping zero resize");
					}
				}
			}
		});
		pane = new StackPane();
		pane.setPadding(new Insets(8));
		pane.setId("terminal-root");
		pane.getStyleClass().add("terminal-roots");
		anchor = new TerminalLayout(canvas);
		anchor.setId("terminal-anchor");
		anchor.getStyleClass().add("terminal-anchors");
		pane.getChildren().add(anchor);
		StackPane.setAlignment(canvas, Pos.CENTER);
		init(buffer);
		setUseSystemColors(true);
	}

	public void close() {
		uiToolkit.maybeRunOnToolkitThread(animTimer::stop);
		if (audioSystem != null)
			audioSystem.close();

	}

	@Override
	public void focusTerminal() {
		canvas.requestFocus();
	}

	public AudioSystem getAudio() {
		return audioSystem;
	}

	@Override
	public int getCharacterHeight() {
		return fontManager.getDefault().charHeight();
	}

	@Override
	public int getCharacterWidth() {
		return fontManager.getDefault().charWidth();
	}

	public int getColumnForX(int x) {
		return x / getCharacterWidth();
	}

	@Override
	public Region getControl() {
		return pane;
	}

	@Override
	public CursorStyle getCursorStyle() {
		return cursorStyle;
	}

	@Override
	public FontManager<?> getFontManager() {
		return fontManager;
	}

	@Override
	public ImageSupport<Image> getImageSupport() {
		return imageSupport;
	}

	public Locale getKeyboardLanguage() {
		return null;
	}

	@Override
	public int getMouseWheelIncrement() {
		return mouseWheelIncrement;
	}

	@Override
	public ResizeStrategy getResizeStrategy() {
		return resizeStrategy;
	}

	public int getRowForY(int y) {
		return (y / fontManager.getDefault().charHeight()) + buffer.getPage().windowBase();
	}

	@Override
	public VDUScrollBar<ScrollBar> getScrollBar() {
		return scrollBar;
	}

	public UIToolkit<Font, Color> getUIToolkit() {
		return uiToolkit;
	}

	@Override
	public TerminalViewport<JavaFXTerminalPanel, ? extends Modes, ?> getViewport() {
		return buffer;
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	@Override
	public void init(TerminalViewport<JavaFXTerminalPanel, ? extends Modes, ?> buffer) {
		buffer.clearSelection();
		this.buffer = buffer;
		buffer.setDisplay(this);
		canvas.setOnKeyPressed((event) -> keyPressed(event));
		canvas.setOnKeyReleased((event) -> keyReleased(event));
		canvas.setOnKeyTyped((event) -> keyTyped(event));
		canvas.setOnMouseMoved((event) -> mouseMove(event));
		canvas.setOnMouseEntered((event) -> mouseEnter(event));
		canvas.setOnMouseExited((event) -> mouseExit(event));
		canvas.setOnMousePressed((event) -> mouseDown(event));
		canvas.setOnMouseReleased((event) -> mouseUp(event));
		canvas.setOnMouseDragged((event) -> mouseDragged(event));
		canvas.setOnMouseClicked((event) -> mouseClick(event));
		canvas.setOnMouseClicked((event) -> mouseClick(event));
		canvas.setOnScroll((event) -> mouseScroll(event));
		buffer.setCursorDisplayPosition(0, 0);
		buffer.getPointerShapes().addPointerShapeListener(this);
		buffer.getColors().addListener((type, cols) -> {
			uiToolkit.maybeRunOnToolkitThread(
					() -> pane.setStyle("-fx-background-color: " + cols.getBG().toCSSRGBA()));
		});
		pane.setStyle("-fx-background-color: " + buffer.getColors().getBG().toCSSRGBA());
		buffer.addResizeListener((term, cols, rows, remote) -> {
			uiToolkit.maybeRunOnToolkitThread(() -> {
				if (remote && isShowing() && getResizeStrategy() == ResizeStrategy.SCREEN) {
					LOG.info("Sizing to scene");
					/*
					 * Temporarily force the minimum size to the new preferred size
					 */
					double wasMinWidth = anchor.getMinWidth();
					double wasMinHeight = anchor.getMinHeight();

					anchor.setMinWidth(canvas.prefWidth(-1));
					anchor.setMinHeight(canvas.prefHeight(-1));
					Platform.runLater(() -> {
						anchor.setMinWidth(wasMinWidth);
						anchor.setMinHeight(wasMinHeight);
					});
				}
			});
		});
		buffer.addTerminalBufferListener(new ViewportListener() {
			public void characterBufferChanged(ViewportEvent event) {
				updates.incrementAndGet();
			}

			public void colorsChanged(ViewportEvent event) {
				uiToolkit.maybeRunOnToolkitThread(() -> pane.backgroundProperty().set(new javafx.scene.layout.Background(
						new BackgroundFill(getUIToolkit().localColorToNativeColor(buffer.getColors().getBG()),
								CornerRadii.EMPTY, new Insets(0)))));
			}

			@SuppressWarnings("unchecked")
			public void selectionChanged(Cell start, Cell end, Cell point, ViewportEvent event) {
				updates.incrementAndGet();
				uiToolkit.maybeRunOnToolkitThread(() -> {
					if (setClipboardOnSelect) {
						Map<DataFormat, Object> m = processSelectionForClipboard();
						clipboard.setContent(m);
					}
				});
			}

			public void windowBaseChanged(final int windowBase, ViewportEvent event) {
				TerminalViewport<JavaFXTerminalPanel, ?, ?> buffer = getViewport();
				final int max = Math.max(buffer.getRows(), buffer.getPage().data().getLimit());
				final int rows = buffer.getRows();
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Updating scroll bar to %d, %d, 0, %d", windowBase, buffer.getRows(), max));
				}
				uiToolkit.maybeRunOnToolkitThread(() -> {
					adjustingWindowBase = true;
					try {
						if (scrollBar != null) {
							scrollBar.setValues(windowBase, rows, 0, max);
						}
					} finally {
						adjustingWindowBase = false;
					}
				});
			}
		});
		animTimer = new AnimationTimer() {
			public void handle(long now) {
				if (updates.getAndSet(0) > 0) {
					Viewport<?, ?> viewport;
					synchronized (buffer.getBufferLock()) {
						viewport = buffer.viewportCopy();
					}
					doRedraw(viewport);
				}
			}
		};
		animTimer.start();
	}

	@Override
	public boolean isAntialias() {
		return antialias;
	}

	@Override
	public boolean isEventsEnabled() {
		return eventsEnabled;
	}

	public void recalculateFontAndDisplaySize() {
		getUIToolkit().maybeRunOnToolkitThread(() -> {
			Bounds available = canvas.layoutBoundsProperty().get();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Recalculating {} in bounds {}. Pref {} x {}", this.hashCode(), available,
						canvas.prefWidth(-1), canvas.prefHeight(-1));
			}
			int h = (int) available.getHeight();
			int w = (int) available.getWidth();
			if (w == 0 || h == 0)
				return;

			ManagedFont<?, ?> normalFont = fontManager.getDefault();
			if (LOG.isDebugEnabled()) {
				LOG.debug("Looking for better match for {} @ {} x {} ", normalFont, w, h);
			}
			int charWidth = normalFont.charWidth();
			int charHeight = normalFont.charHeight();
			int charDescent = normalFont.charDescent();

			synchronized (buffer.getBufferLock()) {
				switch (resizeStrategy) {
				case FONT:
					int height = h / buffer.getRows();
					int width = w / buffer.getColumns();
					fontManager.resizeFont(width, height);
					break;
				case SCREEN: {
					int newWidth = Math.max(w / charWidth, 1);
					int newHeight = Math.max(1, h / charHeight);
					if (buffer.getColumns() != newWidth || buffer.getRows() != newHeight) {
						if (LOG.isInfoEnabled()) {
							LOG.info("Resizing screen to {} x {}", newWidth, newHeight);
						}
						buffer.setScreenSize(newWidth, newHeight, false);
					}
					break;
				}
				case NONE:
					if (LOG.isInfoEnabled()) {
						LOG.info("No font or screen resizing");
					}
					break;
				}
			}
			if (LOG.isDebugEnabled())
				LOG.debug("charWidth=" + charWidth + ", charHeight=" + charHeight + ", charDescent=" + charDescent);
			updates.incrementAndGet();
		});
	}

	@Override
	public void scrollEvent(final com.sshtools.terminal.emulation.events.ScrollEvent evt) {
		if (!adjustingWindowBase) {
			updateScrollBar(evt.getValue());
		}
	}

	@Override
	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
		synchronized (buffer.getBufferLock()) {
			buffer.redisplay();
		}
	}

	@Override
	public void setAutoScroll(int direction, int delay, int x, int y) {
		synchronized (buffer.getBufferLock()) {
			if (direction != 0) {
				if (scrollTimer == null) {
					scrollTimer = new ScrollTimer();
					scrollTimer.reinit(delay, direction, x, y);
					scrollTimer.startRunning();
				} else {
					/*
					 * Update the running timer, interrupting its sleep
					 */
					scrollTimer.reinit(delay, direction, x, y);
				}
			} else if (scrollTimer != null) {
				try {
					scrollTimer.stopRunning();
				} finally {
					scrollTimer = null;
				}
			}
		}
	}

	@Override
	public void setBackgroundImageType(BackgroundImageType backgroundImageType) {
		if (!Objects.equals(backgroundImageType, this.backgroundImageType)) {
			this.backgroundImageType = backgroundImageType;
			checkBackgroundImage();
		}
	}

	@Override
	public void setBackgroundImage(URL backgroundImage) {
		if (!Objects.equals(backgroundImage, this.backgroundImage)) {
			this.backgroundImage = backgroundImage;
			checkBackgroundImage();
		}
	}

	public void setCursorStyle(CursorStyle cursorStyle) {
		this.cursorStyle = cursorStyle;
		synchronized (buffer.getBufferLock()) {
			buffer.redisplay();
		}
	}

	@Override
	public List<LockKey> getLockKeys() {
		ArrayList<LockKey> l = new ArrayList<>();
		Platform.isKeyLocked(KeyCode.SCROLL_LOCK).ifPresent((locked) -> {
			if (locked)
				l.add(LockKey.SCROLL_LOCK);
		});
		Platform.isKeyLocked(KeyCode.NUM_LOCK).ifPresent((locked) -> {
			if (locked)
				l.add(LockKey.NUM_LOCK);
		});
		Platform.isKeyLocked(KeyCode.CAPS).ifPresent((locked) -> {
			if (locked)
				l.add(LockKey.CAPS_LOC);
		});
		return l;
	}

	@Override
	public void setEventsEnabled(boolean eventsEnabled) {
		this.eventsEnabled = eventsEnabled;
	}

	@Override
	public void setMouseWheelIncrement(int mouseWheelIncrement) {
		this.mouseWheelIncrement = mouseWheelIncrement;
	}

	@Override
	public int getDisplayHeight() {
		return (int) canvas.getHeight();
	}

	@Override
	public int getDisplayWidth() {
		return (int) canvas.getWidth();
	}

	public void setOnBeforeKeyPressed(EventHandler<? super KeyEvent> onBeforeKeyPressed) {
		this.onBeforeKeyPressed = Optional.of(onBeforeKeyPressed);
	}

	public void setOnBeforeKeyReleased(EventHandler<? super KeyEvent> onBeforeKeyReleased) {
		this.onBeforeKeyReleased = Optional.of(onBeforeKeyReleased);
	}

	public void setOnBeforeKeyTyped(EventHandler<? super KeyEvent> onBeforeKeyTyped) {
		this.onBeforeKeyTyped = Optional.of(onBeforeKeyTyped);
	}

	public boolean isFocused() {
		return canvas.isFocused();
	}

	@Override
	public void setResizeStrategy(ResizeStrategy resizeStrategy) {
		if (!Objects.equals(resizeStrategy, this.resizeStrategy)) {
			this.resizeStrategy = resizeStrategy;
			if (LOG.isInfoEnabled()) {
				LOG.info("Setting resize strategy to " + resizeStrategy);
			}
			if (isShowing()) {
				recalculateFontAndDisplaySize();
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void setScrollBar(VDUScrollBar<?> scrollBar) {
		if (this.scrollBar != null) {
			this.scrollBar.removeScrollListener(this);
		}
		if (scrollBar == null) {
			return;
		}
		this.scrollBar = (VDUScrollBar<ScrollBar>) scrollBar;
		initScrollBar();
		this.scrollBar.addScrollListener(this);
	}

	public void setSetClipboardOnSelect(boolean setClipboardOnSelect) {
		this.setClipboardOnSelect = setClipboardOnSelect;
	}

	@Override
	public void setTerminalFont(FontSpec font) {
		fontManager.setDefault(font);
		if (isShowing()) {
			recalculateFontAndDisplaySize();
		}
	}

	@Override
	public void shapeChange(PointerShape shape) {
		uiToolkit.maybeRunOnToolkitThread(() -> canvas.setCursor(JavaFXUIToolkit.pointShapeToCursor(shape)));
	}

	protected boolean isDeadKey(KeyCode keyCode) {
		switch (keyCode) {
		case DEAD_GRAVE:
		case DEAD_ACUTE:
		case DEAD_CIRCUMFLEX:
		case DEAD_TILDE:
		case DEAD_MACRON:
		case DEAD_BREVE:
		case DEAD_ABOVEDOT:
		case DEAD_DIAERESIS:
		case DEAD_ABOVERING:
		case DEAD_DOUBLEACUTE:
		case DEAD_CARON:
		case DEAD_CEDILLA:
		case DEAD_OGONEK:
		case DEAD_IOTA:
		case DEAD_VOICED_SOUND:
		case DEAD_SEMIVOICED_SOUND:
			return true;
		default:
			return false;
		}
	}

	protected boolean isModifierOnlyKey(KeyCode keyCode, String keyChar) {
		switch (keyCode) {
		case SHIFT:
		case CONTROL:
		case ALT:
		case ALT_GRAPH:
		case META:
			return true;
		default:
			return false;
		}
	}

	protected void paintTerminalBuffer(Viewport<?, ?> view, GraphicsContext g) {

		if (buffer == null) {
			return;
		}

		final ManagedFont<?, ?> font = fontManager.getDefault();
		final boolean fullUpdate = view.isFullUpdate();
		final Set<Integer> updates = view.getUpdates();
		final boolean cursorOn = view.isCursorOn();
		final Colors colors = new Colors(view.getColors());
		final int bufferHeight = view.getRows();
		final Page page = view.getPage();
		final int y = (page.cursorY());
		final int x = (page.cursorX());
		final Placements placements = page.placements();
		final UIToolkit<Font, Color> uiToolkit = getUIToolkit();

		if (LOG.isTraceEnabled()) {
			if (fullUpdate) {
				LOG.debug("**** Full buffer paint ****");
			} else {
				LOG.debug("**** Partial buffer paint (" + updates.size() + " updates - "
						+ String.join(",",
								updates.stream().map((u) -> u.toString()).collect(Collectors.toList()))
						+ ")****");
			}
		}
		try {
			if (fullUpdate) {
				g.clearRect(0f, 0.0f, canvas.getWidth(), canvas.getHeight());
				for (Placement placement : placements.intersects(getViewport(), 0, bufferHeight, Integer.MIN_VALUE,
						-1073741824)) {
					paintPlacement(g, placement);
				}
			}
			for (int bufferLine = 0; bufferLine < bufferHeight; bufferLine++) {
				if (fullUpdate || updates.contains(bufferLine)) {
					paintRowLayers(bufferLine, view, g, colors, font, x, y, cursorOn, placements, fullUpdate, uiToolkit);
				}
			}
			if (fullUpdate) {
				for (Placement placement : placements.intersects(getViewport(), 0, bufferHeight,
						0, Integer.MAX_VALUE)) {
					paintPlacement(g, placement);
				}
			}
			if (view.isCursorOn() && cursorOn && y >= 0 && y <= bufferHeight) {
				int charX = x * font.charWidth();
				int ty = y * font.charHeight() + font.charHeight() - 1;
				int tx = charX;
				if (cursorStyle == CursorStyle.LINE) {
					g.setStroke(getUIToolkit().localColorToNativeColor(colors.getCursorBG()));
					g.strokeLine(tx, ty, tx + font.charWidth(), ty);
				} else if (cursorStyle == CursorStyle.BAR) {
					g.setStroke(getUIToolkit().localColorToNativeColor(colors.getCursorBG()));
					g.strokeLine(tx, ty, tx, ty - font.charHeight());
				}
			}
		} catch (Throwable ex) {
			LOG.error("Failed to draw.", ex);
		}
	}

	private void paintRowLayers(int bufferLine, Viewport<?, ?> view, GraphicsContext g, final Colors colors,
			final ManagedFont<?, ?> font, final int x, final int y, final boolean cursorOn,
			final Placements placements, final boolean fullUpdate, final UIToolkit<Font, Color> uiToolkit) {

		final Color defaultBg = uiToolkit.localColorToNativeColor(colors.getBG());
		final Color defaultFg = uiToolkit.localColorToNativeColor(colors.getFG());
		final Cell selectBegin = view.getSelectBegin();
		final Cell selectEnd = view.getSelectEnd();

		final boolean rowIsInBuffer = bufferLine < view.getDisplayRows();
		final BufferData bufferData = view.getPage().data();
		final LineData lineData = rowIsInBuffer ? bufferData.get(bufferLine) : bufferData.emptyRow();
		final CharBuffer charArray = lineData.getCharacters();
		final IntBuffer charAttributes = lineData.getAttributes();
		final IntBuffer directBackground = lineData.getRGBBackground();
		final IntBuffer directForeground = lineData.getRGBForeground();
		final IntBuffer directUnderline = lineData.getRGBUnderline();
		final byte currLineAttribute = lineData.getLineAttributes();

		/* Placements beneath the background */
		if (!fullUpdate) {
			for (Placement placement : placements.intersects(getViewport(), Set.of(bufferLine), Integer.MIN_VALUE,
					-1073741824)) {
				paintPlacementRow(g, placement, view, bufferLine, y);
			}
		}

		final boolean inSelection = view.isSelected();
		int selectStartColumn = 9999;
		int selectEndColumn = -1;
		boolean inSelectionLine = false;
		if (inSelection && (bufferLine >= selectBegin.y() && bufferLine <= selectEnd.y())) {
			inSelectionLine = true;
			selectStartColumn = view.isVerticalSelection() ? selectBegin.x()
					: (bufferLine == selectBegin.y()) ? selectBegin.x() : 0;
			selectEndColumn = view.isVerticalSelection() ? selectEnd.x()
					: (bufferLine == selectEnd.y())
							? ((bufferLine == selectBegin.y()) ? selectEnd.x() : selectEnd.x())
							: view.getColumns();
		}

		// Paint the background layer
		paintRowBackgroundLayer(false, bufferLine, view, g, colors, defaultBg, defaultFg, font, x, y, cursorOn,
				fullUpdate, uiToolkit, inSelectionLine, selectStartColumn, selectEndColumn, charArray, charAttributes,
				directBackground, directForeground, directUnderline, currLineAttribute);

		/* Placements between the background and the text */
		for (Placement placement : placements.intersects(getViewport(), Set.of(bufferLine),
				-1073741824, -1)) {
			paintPlacementRow(g, placement, view, bufferLine, selectEndColumn);
		}

		// Paint the text layer
		paintRowTextLayer(true, bufferLine, view, g, colors, defaultBg, defaultFg, font, x, y, cursorOn, fullUpdate,
				uiToolkit, inSelectionLine, selectStartColumn, selectEndColumn, charArray, charAttributes,
				directBackground, directForeground, directUnderline, currLineAttribute, rowIsInBuffer);

		/* Overlaying placements */
		if (!fullUpdate) {
			for (Placement placement : placements.intersects(getViewport(), Set.of(bufferLine), 0, Integer.MAX_VALUE)) {
				paintPlacementRow(g, placement, view, bufferLine, selectEndColumn);
			}
		}
	}

	private void paintRowTextLayer(boolean textLayer, int bufferLine, Viewport<?, ?> view, GraphicsContext g,
			final Colors colors, final Color defaultBg, final Color defaultFg, final ManagedFont<?, ?> font,
			final int x, final int y, final boolean cursorOn, final boolean fullUpdate,
			final UIToolkit<Font, Color> uiToolkit, final boolean inSelectionLine, int selectStartColumn,
			int selectEndColumn, final CharBuffer charArray, final IntBuffer charAttributes,
			final IntBuffer directBackground, final IntBuffer directForeground, final IntBuffer directUnderline,
			final byte currLineAttribute, boolean rowIsInBuffer) {
		int columns = view.getColumns();
		Color bg = null;
		Color ul = null;
		for (int c = 0; c < columns; c++) {
			final int bufferColumn = c;
			boolean inSelectionRange = false;
			if (inSelectionLine && (bufferColumn >= selectStartColumn && bufferColumn < selectEndColumn))
				inSelectionRange = true;

			int currAttr, currFg, currBg, currUl;
			try {
				currAttr = rowIsInBuffer ? charAttributes.get(bufferColumn) : 0;
				currFg = rowIsInBuffer ? directForeground.get(bufferColumn) : 0;
				currBg = rowIsInBuffer ? directBackground.get(bufferColumn) : 0;
				currUl = rowIsInBuffer ? directUnderline.get(bufferColumn) : 0;
			} catch (IndexOutOfBoundsException iobe) {
				throw new IllegalStateException(
						"Threading error! View columns is " + view.getColumns() + ", attempting to access column " + c
								+ " (rib: " + rowIsInBuffer + ") in buffer of " + charAttributes.limit() + ","
								+ directForeground.limit() + "," + directBackground.limit());
			}

			Color fg;
			if ((currAttr & Colors.COLOR_FG) != 0 || (currAttr & Colors.RGB_FG) != 0) {
				fg = uiToolkit.localColorToNativeColor(colors.decodeFG(currAttr, currFg));
			} else {
				fg = uiToolkit.localColorToNativeColor(colors.getFG());
			}

			if ((currAttr & Colors.COLOR_BG) == 0 && (currAttr & Colors.RGB_BG) == 0) {
				bg = defaultBg;
			} else {
				bg = uiToolkit.localColorToNativeColor(colors.decodeBG(currAttr, currBg));
			}
			if ((currAttr & Colors.RGB_UL) == 0 && (currAttr & Colors.COLOR_UL) == 0) {
				ul = fg;
			} else {
				ul = uiToolkit.localColorToNativeColor(colors.decodeUL(currAttr, currUl));
			}

			/* All this for dem non BMP emojis */
			int thisCp = Character.codePointAt(charArray, Character.offsetByCodePoints(charArray, 0, bufferColumn));
			var resolvedFont = fontManager.resolve(thisCp);

			if (resolvedFont.soft()) {
				System.out.println("in  " + (char) thisCp);
			} else {
				var charFontData = (NativeFont<Font>) resolvedFont;
				if (colors.decodeBold(currAttr)) {
					if (colors.decodeItalic(currAttr))
						g.setFont(charFontData.boldItalic());
					else
						g.setFont(charFontData.bold());
					VDUColor bold = colors.getBold();
					if (null != bold) {
						fg = uiToolkit.localColorToNativeColor(bold);
					}
				} else if (colors.decodeItalic(currAttr)) {
					g.setFont(charFontData.italic());
				} else {
					g.setFont(charFontData.font());
				}
			}

			if ((currAttr & Colors.LOW) != 0) {
				fg = fg.darker();
			}

			if ((currAttr & Colors.INVERT) != 0) {
				VDUColor invert = colors.getInvert();
				if (null == invert) {
					Color swapc = bg;
					bg = fg;
					fg = swapc;
				} else {
					VDUColor bold = colors.getBold();
					if (null == bold) {
						fg = bg;
					} else {
						fg = uiToolkit.localColorToNativeColor(bold);
					}
					bg = uiToolkit.localColorToNativeColor(invert);
				}
			}

			final boolean swapColors = view.isSwapColors();
			if (swapColors) {
				Color swapc = fg;
				fg = bg;
				bg = swapc;
			}

			final int charX = bufferColumn * font.charWidth();
			final int charY = bufferLine * font.charHeight();
			final int cursorLineY = charY + font.charHeight() - 1;

			AtomicInteger codepointsToPrint = new AtomicInteger();
			AtomicInteger columnsPrint = new AtomicInteger();

			TerminalUtil.getRunWidth(fontManager, this, view.getColumns(), charAttributes, directForeground,
					directBackground, directUnderline, charArray, bufferLine, bufferColumn, currAttr, currBg, currFg,
					currUl, selectStartColumn, selectEndColumn, inSelectionLine, inSelectionRange, x, y, 1,
					codepointsToPrint, columnsPrint);

			if (bufferColumn == x && bufferLine == y && cursorOn && cursorStyle == CursorStyle.BLOCK) {
				if (view.isCursorOn()) {
					bg = uiToolkit.localColorToNativeColor(colors.getCursorBG());
					fg = uiToolkit.localColorToNativeColor(colors.getCursorFG());
				} else {
					bg = uiToolkit.localColorToNativeColor(colors.getCursorFG());
					fg = uiToolkit.localColorToNativeColor(colors.getCursorBG());
				}
			} else {
				if (inSelectionRange) {
					fg = uiToolkit.localColorToNativeColor(colors.getMouseFG());
					bg = uiToolkit.localColorToNativeColor(colors.getMouseBG());
				}
			}

			if (rowIsInBuffer) {
				g.save();
				clipAndScaleForLineSize(g, font, currLineAttribute, charX, charY, columnsPrint);
				if ((currLineAttribute & 1) != 0) {
					paintString(view, g, charArray, charAttributes, charX, (charY / 2), fg, bg, ul, bufferColumn,
							cursorLineY, codepointsToPrint, columnsPrint, bufferLine, resolvedFont, fullUpdate);
				} else if ((currLineAttribute & 2) != 0) {
					paintString(view, g, charArray, charAttributes, charX, (charY - font.charHeight()), fg, bg, ul,
							bufferColumn, cursorLineY, codepointsToPrint, columnsPrint, bufferLine, resolvedFont,
							fullUpdate);
				} else if ((currLineAttribute & 4) != 0) {
					paintString(view, g, charArray, charAttributes, charX, charY, fg, bg, ul, bufferColumn, cursorLineY,
							codepointsToPrint, columnsPrint, bufferLine, resolvedFont, fullUpdate);
				} else {
					paintString(view, g, charArray, charAttributes, charX, charY, fg, bg, ul, bufferColumn, cursorLineY,
							codepointsToPrint, columnsPrint, bufferLine, resolvedFont, fullUpdate);
				}
				g.restore();
			} else {
				boolean clear = (!swapColors && bg.equals(defaultBg)) || (swapColors && bg.equals(defaultFg));
				paintBackgroundOrClear(g, charX, charY, columnsPrint, clear, clear ? null : bg, font);
			}

			c = c + columnsPrint.get() - 1;

			if (swapColors) {
				Color swapc = fg;
				fg = bg;
				bg = swapc;
			}
		}
	}

	private void paintRowBackgroundLayer(boolean textLayer, int bufferLine, Viewport<?, ?> view, GraphicsContext g,
			final Colors colors, final Color defaultBg, final Color defaultFg, final ManagedFont<?, ?> font,
			final int x, final int y, final boolean cursorOn, final boolean fullUpdate,
			final UIToolkit<Font, Color> uiToolkit, final boolean inSelectionLine, int selectStartColumn,
			int selectEndColumn, final CharBuffer charArray, final IntBuffer charAttributes,
			final IntBuffer directBackground, final IntBuffer directForeground, final IntBuffer directUnderline,
			final byte currLineAttribute) {
		int columns = view.getColumns();
		final boolean rowIsInBuffer = bufferLine < view.getDisplayRows();

		Color bg = null;
		for (int c = 0; c < columns; c++) {
			final int bufferColumn = c;
			boolean inSelectionRange = false;
			if (inSelectionLine && (bufferColumn >= selectStartColumn && bufferColumn < selectEndColumn))
				inSelectionRange = true;

			final int currAttr, currDirectFg, currDirectBg;
			try {
				currAttr = rowIsInBuffer ? charAttributes.get(bufferColumn) : 0;
				currDirectFg = rowIsInBuffer ? directForeground.get(bufferColumn) : 0;
				currDirectBg = rowIsInBuffer ? directBackground.get(bufferColumn) : 0;
				final int currDirectUl = rowIsInBuffer ? directUnderline.get(bufferColumn) : 0;
			} catch (IndexOutOfBoundsException iobe) {
				throw new IllegalStateException(
						"Threading error! View columns is " + view.getColumns() + ", attempting to access column " + c
								+ " (rib: " + rowIsInBuffer + ") in buffer of " + charAttributes.limit() + ","
								+ directForeground.limit() + "," + directBackground.limit());
			}

			Color fg;
			if ((currAttr & Colors.COLOR_FG) != 0 || (currAttr & Colors.RGB_FG) != 0) {
				fg = uiToolkit.localColorToNativeColor(colors.decodeFG(currAttr, currDirectFg));
			} else {
				fg = uiToolkit.localColorToNativeColor(colors.getFG());
			}

			if ((currAttr & Colors.COLOR_BG) == 0 && (currAttr & Colors.RGB_BG) == 0) {
				bg = defaultBg;
			} else {
				bg = uiToolkit.localColorToNativeColor(colors.decodeBG(currAttr, currDirectBg));
			}

			if ((currAttr & Colors.LOW) != 0) {
				fg = fg.darker();
			}

			if ((currAttr & Colors.INVERT) != 0) {
				VDUColor invert = colors.getInvert();
				if (null == invert) {
					Color swapc = bg;
					bg = fg;
					fg = swapc;
				} else {
					VDUColor bold = colors.getBold();
					if (null == bold) {
						fg = bg;
					} else {
						fg = uiToolkit.localColorToNativeColor(bold);
					}
					bg = uiToolkit.localColorToNativeColor(invert);
				}
			}

			final boolean swapColors = view.isSwapColors();
			if (swapColors) {
				Color swapc = fg;
				fg = bg;
				bg = swapc;
			}

			final int charX = bufferColumn * font.charWidth();
			final int charY = bufferLine * font.charHeight();

			AtomicInteger columnsPrint = new AtomicInteger();

			TerminalUtil.getRunWidth(charAttributes, directForeground, directBackground, bufferLine, bufferColumn,
					currAttr, currDirectBg, currDirectFg, selectStartColumn, selectEndColumn, inSelectionLine,
					inSelectionRange, x, y, columnsPrint);

			if (bufferColumn == x && bufferLine == y && cursorOn && cursorStyle == CursorStyle.BLOCK) {
				if (view.isCursorOn()) {
					bg = uiToolkit.localColorToNativeColor(colors.getCursorBG());
					fg = uiToolkit.localColorToNativeColor(colors.getCursorFG());
				} else {
					bg = uiToolkit.localColorToNativeColor(colors.getCursorFG());
					fg = uiToolkit.localColorToNativeColor(colors.getCursorBG());
				}
			} else {
				if (inSelectionRange) {
					fg = uiToolkit.localColorToNativeColor(colors.getMouseFG());
					bg = uiToolkit.localColorToNativeColor(colors.getMouseBG());
				}
			}

			if (rowIsInBuffer) {
				g.save();
				clipAndScaleForLineSize(g, font, currLineAttribute, charX, charY, columnsPrint);
				if ((currLineAttribute & 1) != 0) {
					paintBackground(g, charAttributes, charX, (charY / 2), bg, defaultBg, bufferColumn, columnsPrint,
							fullUpdate, font);
				} else if ((currLineAttribute & 2) != 0) {
					paintBackground(g, charAttributes, charX, (charY - font.charHeight()), bg, defaultBg, bufferColumn,
							columnsPrint, fullUpdate, font);
				} else if ((currLineAttribute & 4) != 0) {
					paintBackground(g, charAttributes, charX, charY, bg, defaultBg, bufferColumn, columnsPrint,
							fullUpdate, font);
				} else {
					paintBackground(g, charAttributes, charX, charY, bg, defaultBg, bufferColumn, columnsPrint,
							fullUpdate, font);
				}
				g.restore();
			} else {
				boolean clear = (!swapColors && bg.equals(defaultBg)) || (swapColors && bg.equals(defaultFg));
				paintBackgroundOrClear(g, charX, charY, columnsPrint, clear, clear ? null : bg, font);
			}

			c = c + columnsPrint.get() - 1;

			if (swapColors) {
				Color swapc = fg;
				fg = bg;
				bg = swapc;
			}
		}
	}

	private void clipAndScaleForLineSize(GraphicsContext g, final ManagedFont<?, ?> font, final byte currLineAttribute,
			final int charX, final int charY, AtomicInteger columnsPrint) {
		if ((currLineAttribute & 1) != 0) {
			/* Double height, top half */
			g.scale(2, 2);
			g.beginPath();
			g.rect(charX, (charY / 2), columnsPrint.get() * font.charWidth(), font.charHeight());
			g.clip();
		} else if ((currLineAttribute & 2) != 0) {
			/* Double height, bottom half */
			g.scale(2, 2);
			g.beginPath();
			g.rect(charX, (charY / 2), columnsPrint.get() * font.charWidth(), font.charHeight() / 2);
			g.clip();
		} else if ((currLineAttribute & 4) != 0) {
			/* Double width */
			g.scale(2, 1);
		}
	}

	@SuppressWarnings("deprecation")
	protected Map<DataFormat, Object> processSelectionForClipboard() {
		Map<DataFormat, Object> m = new HashMap<>();
		synchronized (buffer.getBufferLock()) {
			m.put(DataFormat.PLAIN_TEXT, buffer.getSelection());
		}
		return m;
	}

	void doRedraw(Viewport<?, ?> viewport) {
		if (LOG.isTraceEnabled()) {
			LOG.trace("Redraw");
		}
		Bounds size = canvas.layoutBoundsProperty().get();
		if (size.getHeight() != 0 && size.getWidth() != 0) {
			GraphicsContext gc = canvas.getGraphicsContext2D();
			gc.save();
			paintTerminalBuffer(viewport, gc);
			gc.restore();
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("One of the bounds is zero so we have nothing to draw " + size);
			}
		}
	}

	void mouseDragged(MouseEvent evt) {
		if (selecting) {
			if (evt.getY() < 0) {
				setAutoScroll(2, (int) (((16 - Math.min(Math.abs((float) evt.getY()), 16)) / 16) * 1000) + 15,
						(int) evt.getX(), (int) evt.getY());
			} else if (evt.getY() > canvas.getHeight()) {
				setAutoScroll(1,
						(int) (((16 - Math.min(((float) evt.getY() - canvas.getHeight()), 16)) / 100f) * 1000) + 15,
						(int) evt.getX(), (int) evt.getY());
			} else {
				setAutoScroll(0, 0, (int) evt.getX(), (int) evt.getY());
			}
			synchronized (buffer.getBufferLock()) {
				if (!buffer.isSelected()) {
					int row = yToBufferRow(mouseDown.getY());
					buffer.select(new Cell(xToColumn(mouseDown.getX(), row), row));
				}
				buffer.setVerticalSelection(evt.isControlDown());
				recalcSelection(evt.getX(), evt.getY(), mouseDown.getX() < evt.getX());
			}
		} else {
			mouseMove(evt);
		}
	}

	void mouseEnter(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse enter event as events are disabled.");
			}
			return;
		}
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				VDUInput inputEvents = inputEventsOr.get();
				int row = yToDisplayRow(evt.getY());
				if (inputEvents.mouseEntered(xToColumn(evt.getX(), row), row, (int) evt.getX(), (int) evt.getY(),
						getModifiers(evt))) {
					evt.consume();
					return;
				}
			}
		}
	}

	void mouseExit(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse exit event as events are disabled.");
			}
			return;
		}
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				VDUInput inputEvents = inputEventsOr.get();
				int row = yToDisplayRow(evt.getY());
				if (inputEvents.mouseExited(xToColumn(evt.getX(), row), row, (int) evt.getX(), (int) evt.getY(),
						getModifiers(evt))) {
					evt.consume();
					return;
				}
			}
		}
	}

	void mouseMove(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse up event as events are disabled.");
			}
			return;
		}
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				VDUInput inputEvents = inputEventsOr.get();
				int row = yToDisplayRow(evt.getY());
				if (inputEvents.mouseMoved(xToColumn(evt.getX(), row), row, (int) evt.getX(), (int) evt.getY(),
						getModifiers(evt))) {
					evt.consume();
					return;
				}
			}
		}
		if (mouseDown != null) {
			if (selecting)
				mouseDragged(evt);
		}
	}

	void recalcSelection(final int x, int y) {
		synchronized (buffer.getBufferLock()) {
			int nx = (int) Math.ceil(x / (double) fontManager.getDefault().charWidth());
			int ny = (y / fontManager.getDefault().charHeight()) + buffer.getPage().windowBase();
			buffer.extendSelection(nx, ny, true);
		}
	}

	private void adjustWindowBase(int val) {
		synchronized (buffer.getBufferLock()) {
			buffer.setWindowBase(Math.max(0, buffer.getPage().windowBase() + val));
		}
	}

	private int getModifiers(final KeyEvent e) {
		return (e.isControlDown() ? 4 : 0) | (e.isShiftDown() ? 1 : 0)
				| (e.isAltDown() ? 2 : 0) | (e.isMetaDown() ? 32 : 0);
	}

	private int getModifiers(final MouseEvent e) {
		return (e.isControlDown() ? 4 : 0) | (e.isShiftDown() ? 1 : 0)
				| (e.isAltDown() ? 2 : 0) | (e.isShortcutDown() ? 32 : 0)
				| (e.getButton() == MouseButton.PRIMARY ? 16 : 0)
				| (e.getButton() == MouseButton.MIDDLE ? 32 : 0)
				| (e.getButton() == MouseButton.SECONDARY ? 64 : 0);
	}

	private void initScrollBar() {
		if (scrollBar != null) {
			if (buffer != null) {
				scrollBar.setValues(buffer.getPage().windowBase(), buffer.getRows(), 0, buffer.getPage().data().getSize());
			} else {
				scrollBar.setValues(0, buffer.getRows() - 1, 0, 0);
			}
		}
	}

	private void keyPressed(KeyEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring key pressed event as events are disabled.");
			}
			return;
		}
		if (onBeforeKeyPressed.isPresent()) {
			onBeforeKeyPressed.get().handle(evt);
		}
		if (buffer != null && !isDeadKey(evt.getCode())) {
			if (!evt.isConsumed()) {
				VDUKeyEvent keyPressed = keyCodeTranslations.get(evt.getCode());
				int modifiersPressed = getModifiers(evt);
				if (keyPressed != null) {
					boolean repeat = pressed.containsKey(evt.getCode());
					pressed.put(evt.getCode(), null);
					synchronized (buffer.getBufferLock()) {
						buffer.getInputEvents().ifPresent((ie) -> {
							ie.keyPressed(new VDUInputEvent(keyPressed, getCharacterString(evt), modifiersPressed),
									repeat);
						});
					}
				}
				evt.consume();
			}
			lastPressed = evt.getCode();
			canAutoRepeat = true;
		} else {
			autoRepeat = false;
			canAutoRepeat = false;
		}
	}

	private String getCharacterString(KeyEvent evt) {
		return evt.getCharacter().equals(KeyEvent.CHAR_UNDEFINED) ? null : evt.getCharacter();
	}

	private void keyReleased(KeyEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring key released event as events are disabled.");
			}
			return;
		}
		if (onBeforeKeyReleased.isPresent()) {
			onBeforeKeyReleased.get().handle(evt);
		}
		KeyCode code = evt.getCode();
		if (buffer != null && !isDeadKey(code)) {
			if (!evt.isConsumed()) {
				VDUKeyEvent keyPressed = keyCodeTranslations.get(code);
				if (keyPressed != null) {
					String characterString = pressed.remove(code);
					int modifiersPressed = getModifiers(evt);
					synchronized (buffer.getBufferLock()) {
						buffer.getInputEvents().ifPresent((ie) -> {
							ie.keyReleased(new VDUInputEvent(keyPressed, characterString, modifiersPressed));
						});
					}
				}
			}
		}
		autoRepeat = false;
		canAutoRepeat = false;
	}

	private void keyTyped(KeyEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring key typed event as events are disabled.");
			}
			return;
		}
		if (onBeforeKeyTyped.isPresent()) {
			onBeforeKeyTyped.get().handle(evt);
			if (evt.isConsumed())
				return;
		}
		evt.consume();
		if (buffer != null) {
			synchronized (buffer.getBufferLock()) {
				int modifiersPressed = getModifiers(evt);
				if (evt.isControlDown()) {
					if (evt.isAltDown() || evt.isMetaDown() || evt.isShiftDown()) {
						/*
						 * Treat this as a straight un-translated key press
						 */
						typeKey(modifiersPressed, getCharacterString(evt));
					} else {
						String str = getCharacterString(evt);

						if (str != null && str.length() == 1 && str.charAt(0) >= 0x40 && str.charAt(0) <= 0x60) {
							/* Map to the matching control character */
							typeKey(modifiersPressed, String.valueOf((char) (str.charAt(0) - 0x40)));
						} else {
							typeKey(modifiersPressed, getCharacterString(evt));
						}
					}
				} else {
					String characterString = getCharacterString(evt);
					switch (characterString) {
					case "\033":
					case "\t":
					case "\r":
					case "\b":
					case "\177":
						return;
					default:
						typeKey(modifiersPressed, characterString);
						break;
					}
				}
				autoRepeat = canAutoRepeat;
			}
		}
	}

	protected void typeKey(int modifiersPressed, String characterString) {
		if (lastPressed != null)
			pressed.put(lastPressed, characterString);
		buffer.getInputEvents().ifPresent((ie) -> {
			ie.keyPressed(new VDUInputEvent(null, characterString, modifiersPressed), autoRepeat);
		});
	}

	private void mouseClick(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse click event as events are disabled.");
			}
			return;
		}
		if (evt.getClickCount() == 2) {
		}
		canvas.requestFocus();
	}

	private void mouseDown(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse down event as events are disabled.");
			}
			return;
		}
		mouseDown = new Point2D(evt.getX(), evt.getY());
		focusTerminal();
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				VDUInput inputEvents = inputEventsOr.get();
				int row = yToDisplayRow(evt.getY());
				if (inputEvents.mousePressed(xToColumn(evt.getX(), row), row, (int) evt.getX(), (int) evt.getY(),
						getModifiers(evt))) {
					return;
				}
			}
			if (evt.getButton() == MouseButton.PRIMARY) {
				buffer.clearSelection();
				selecting = true;
			}
		}
	}

	private void mouseScroll(ScrollEvent event) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse scroll event as events are disabled.");
			}
			return;
		}
		int cx = (int) event.getX() / fontManager.getDefault().charWidth();
		int cy = (int) event.getY() / fontManager.getDefault().charHeight();
		synchronized (buffer.getBufferLock()) {
			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				var inputEvents = inputEventsOr.get();
				if (inputEvents.mousePressed(cx, cy, (int) event.getX(), (int) event.getY(),
						(event.getDeltaY() > 0 ? 128 : 256))) {
					inputEvents.mouseReleased(cx, cy, (int) event.getX(), (int) event.getY(),
							(event.getDeltaY() > 0 ? 128 : 256));
					event.consume();
					return;
				}
			}
			var bar = getScrollBar();
			if (bar != null) {
				var incr = bar.getUnitIncrement() * (event.getDeltaY() > 0 ? -1 : 1) * mouseWheelIncrement;
				var nval = Math.min(bar.getMaximum() + 1, Math.max(0, bar.getValue() + incr));
				bar.setValue(nval);
				updateScrollBar((int) nval);
				buffer.redisplay();
			}
		}
	}

	private void mouseUp(MouseEvent evt) {
		if (!eventsEnabled) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Ignoring mouse up event as events are disabled.");
			}
			return;
		}
		synchronized (buffer.getBufferLock()) {

			Optional<? extends VDUInput> inputEventsOr = buffer.getInputEvents();
			if (inputEventsOr.isPresent()) {
				VDUInput inputEvents = inputEventsOr.get();
				int row = yToDisplayRow(evt.getY());
				if (inputEvents.mouseReleased(xToColumn(evt.getX(), row), row, (int) evt.getX(), (int) evt.getY(),
						getModifiers(evt))) {
					evt.consume();
					return;
				}
			}
			if (evt.getButton() == MouseButton.PRIMARY) {
				try {
					if (evt.getClickCount() == 2) {
						int row = yToBufferRow(evt.getY());
						buffer.selectWord(xToColumn(evt.getX(), row), row);
					} else if (evt.getClickCount() == 3) {
						buffer.selectLine(yToBufferRow(evt.getY()));
					}
				} finally {
					selecting = false;
				}
			}
			mouseDown = null;
		}
	}

	private void paintPlacementRow(GraphicsContext g, Placement placement, Viewport<?, ?> view, int row, int width) {
		final ManagedFont<?, ?> fnt = fontManager.getDefault();
		g.save();
		g.beginPath();
		g.rect(0, row * fnt.charHeight(), view.getColumns() * fnt.charWidth(), fnt.charHeight());
		g.clip();
		paintPlacement(g, placement);
		g.restore();
	}

	private void paintPlacement(GraphicsContext g, Placement placement) {
		var image = imageSupport.getImage(placement.imageId());
		if (image != null) {
			var sw = placement.w();
			if (sw == 0)
				sw = (int) image.getWidth();
			var sh = placement.h();
			if (sh == 0)
				sh = (int) image.getHeight();
			var dw = placement.calcWidth(getViewport());
			var dh = placement.calcHeight(getViewport());
			var charY = placement.row() * fontManager.getDefault().charHeight();
			var charX = placement.col() * fontManager.getDefault().charWidth();
			var dx = charX + placement.xoffset();
			var dy = charY + placement.yoffset();
			g.drawImage(image, placement.x(), placement.y(), sw, sh, dx, dy, dw, dh);
		}
	}

	private void paintBackground(final GraphicsContext g, final IntBuffer attrs, final int x, final int y,
			final Color bg, final Color defaultBg, int bufferColumn, AtomicInteger columnsToPrint,
			final boolean fullUpdate, final ManagedFont<?, ?> font) {
		int currAttr = attrs.get(bufferColumn);

		/* Cells flagged INVISIBLE are not painted */
		if ((currAttr & Colors.INVISIBLE) != 0) {
			return;
		}

		paintBackgroundOrClear(g, x, y, columnsToPrint, !fullUpdate, !bg.equals(defaultBg) ? bg : null, font);
	}

	private void paintBackgroundOrClear(GraphicsContext g, float x, float y, AtomicInteger columnsToPrint, boolean clear,
			Color bg, ManagedFont<?, ?> font) {
		int charWidth = font.charWidth();
		int charHeight = font.charHeight();
		if (clear) {
			g.clearRect(x, y, charWidth * columnsToPrint.get(), charHeight);
		}
		if (bg != null) {
			Paint was = g.getFill();
			g.setFill(bg);
			g.fillRect(x, y, charWidth * columnsToPrint.get(), charHeight);
			g.setFill(was);
		}
	}

	private void paintString(Viewport<?, ?> view, GraphicsContext g, CharBuffer chars, IntBuffer attrs, int x, int y,
			Color fg, Color bg, Color ul, int bufferColumn, int cursorLineY, AtomicInteger codepointsToPrint,
			AtomicInteger columnsToPrint, int bufferLine, ManagedFont<?, ?> resolvedFont, boolean fullUpdate) {
		int index = Character.offsetByCodePoints(chars, 0, bufferColumn);
		int currAttr = attrs.get(bufferColumn);
		int codepoint = Character.codePointAt(chars, index);

		final int charWidth = fontManager.getDefault().charWidth();
		final int charHeight = fontManager.getDefault().charHeight();
		final int charDescent = fontManager.getDefault().charDescent();

		/* Cells flagged INVISIBLE are not painted */
		if ((currAttr & Colors.INVISIBLE) != 0) {
			return;
		}

		boolean blink = !view.getColors().decodeBlink(currAttr) || view.isBlinkOn();
		if (resolvedFont.soft()) {
			if (LOG.isTraceEnabled()) {
				LOG.trace(String.format("**** Draw soft char '%s' from %d for %d at %d, %d ****",
						Character.toString(codepoint), bufferColumn, 1, x, y));
			}
			var sf = (SoftFont) resolvedFont.font();
			g.setFill(fg);
			sf.drawChar(new JavaFXCharacterCanvas(g), codepoint, (x), (y), charWidth, charHeight, imageSupport);
		} else {
			g.setFill(fg);
			/*
			 * Either draw the whole run as a single string, or each character centred in
			 * its own cell
			 */
			if (PAINT_MAX_STRING_LENGTH) {
				if (LOG.isTraceEnabled()) {
					LOG.trace(String.format("**** Draw PMSL string %s from %d for %d at %d, %d ****", chars.toString(),
							bufferColumn, codepointsToPrint.get(), x, y));
				}
				int off = Character.offsetByCodePoints(chars, 0, bufferColumn);
				int end = Character.offsetByCodePoints(chars, 0, bufferColumn + columnsToPrint.get());
				String string = chars.slice(off, end - off).toString();

				if (string.startsWith("\u0000")) {
					string = string.replace('\u0000', ' ');
				}
				if (LOG.isDebugEnabled() && string.length() > 0) {
					LOG.debug("Drawing '" + string + "' at " + x + "," + y + " inf " + fg);
				}
				g.setFill(fg);
				if (blink) {
					g.fillText(string, x, y + charHeight - charDescent);
				}

			} else {
				if (LOG.isTraceEnabled()) {
					int start = Character.offsetByCodePoints(chars, 0, bufferColumn);
					int end = Character.offsetByCodePoints(chars, start, codepointsToPrint.get());
					LOG.trace(String.format("**** Draw normal string '%s' from %d for %d at %d, %d in %s, %s****",
							chars.slice(start, end - start).toString(), bufferColumn, codepointsToPrint.get(), x, y, fg,
							bg));
				}

				for (int i = bufferColumn; i < bufferColumn + columnsToPrint.get();) {
					int off = Character.offsetByCodePoints(chars, 0, i);
					int c = Character.codePointAt(chars, off);

					if (c == 0) {
						c = ' ';
					}

					String str = Character.toString(c);
					var cw = resolvedFont.stringWidth(str);
					float coff = (charWidth - cw) / 2.0f;
					if (blink) {
						g.fillText(str, (coff + x + (charWidth * (i - bufferColumn))), (y + charHeight - charDescent));
					}

					i++;
					bufferColumn += fontManager.getCharacterPoints(c) - 1;
				}
			}
		}

		int lineWidth = columnsToPrint.get() * charWidth;
		if (view.getColors().decodeStrikethrough(currAttr)) {
			g.setStroke(fg);
			g.setLineWidth(1);
			g.strokeLine(x, y + (charHeight / 2), x + lineWidth, y + (charHeight / 2));
		}

		var ulY = y + charHeight - 1 + 0.5f;
		if ((currAttr & Colors.UNDERLINE) != 0) {
			g.setStroke(ul);
			g.setLineWidth(1);
			g.strokeLine(x, ulY, x + lineWidth, ulY);
		} else if ((currAttr & Colors.DOUBLE_UNDERLINE) != 0) {
			// double underline
			g.setStroke(ul);
			g.setLineWidth(1);
			g.strokeLine(x, ulY, x + lineWidth, ulY);
			g.setStroke(ul);
			g.strokeLine(x, ulY - 2, x + lineWidth, ulY - 2);
		} else if ((currAttr & Colors.DOTTED_UNDERLINE) != 0) {
			// dotted underline
			g.setStroke(ul);
			g.setLineDashes(new double[] { 1, 2 });
			g.setLineWidth(1);
			g.strokeLine(x + 0.5f, ulY, x + lineWidth, ulY);
		} else if ((currAttr & Colors.DASHED_UNDERLINE) != 0) {
			// dashed underline
			g.setStroke(ul);
			g.setLineDashes(new double[] { 4, 4 });
			g.setLineWidth(1);
			g.strokeLine(x, ulY, x + lineWidth, ulY);
		} else if ((currAttr & Colors.CURLY_UNDERLINE) != 0) {
			// wavy underline
			g.setStroke(ul);
			g.translate(x, ulY - 1);
			wavyPath(g, lineWidth, lineWidth / 10, 3);
			g.translate(-x, -(ulY - 1));
		}
	}

	private void wavyPath(GraphicsContext g, double length, int subdivisions, int controlY) {
		g.setLineWidth(1);
		g.beginPath();
		g.moveTo(0, 0);
		double curveLengthX = length / subdivisions;
		double controlX = curveLengthX * 0.5;
		for (int i = 0; i < subdivisions; i++) {
			g.bezierCurveTo(curveLengthX * i + controlX, -controlY, curveLengthX * i + controlX, controlY,
					curveLengthX * (i + 1), 0);
		}
		g.stroke();
	}

	private void recalcSelection(double x, double y, boolean forward) {
		int row = yToBufferRow(y);
		var data = getViewport().getPage().data();
		if (row < data.getMaximumSize(data.getSize())) {
			buffer.extendSelection(xToColumn(x, row), row, forward);
		}
	}

	private void updateScrollBar(final int windowBase) {
		synchronized (buffer.getBufferLock()) {
			buffer.setWindowBase(windowBase);
		}
		focusTerminal();
	}

	private int xToColumn(double x, int row) {
		synchronized (buffer.getBufferLock()) {
			boolean doubleWidth = row < buffer.getPage().data().getLimit()
					? ((buffer.getPage().data().get(row).getLineAttributes()) != 0)
					: false;
			return Math.max(0,
					Math.min(buffer.getColumns(), (int) x / (fontManager.getDefault().charWidth() * (doubleWidth ? 2 : 1))));
		}
	}

	private int yToBufferRow(double y) {
		synchronized (buffer.getBufferLock()) {
			buffer.redisplay();
			return yToDisplayRow(y) + buffer.getPage().windowBase();
		}
	}

	private int yToDisplayRow(double y) {
		return Math.max(0, Math.min(buffer.getRows() - 1, (int) y / fontManager.getDefault().charHeight()));
	}

	private boolean isShowing() {
		return pane != null && pane.getScene() != null && pane.getScene().getWindow() != null
				&& pane.getScene().getWindow().isShowing();
	}

	private void checkBackgroundImage() {
		if (backgroundImage != null && BackgroundImageType.NONE != backgroundImageType) {
			var bgImg = new BackgroundImage(getImageSupport().loadImage(backgroundImage), null, null,
					BackgroundPosition.CENTER, new BackgroundSize(-1, -1, true, true, true, true));
			pane.setBackground(new Background(bgImg));
		} else if (backgroundImage == null || BackgroundImageType.NONE == backgroundImageType) {
			pane.setBackground(null);
		}
	}

	public final static class Builder {
		private Optional<AudioSystem> audioSystem = Optional.empty();
		private Optional<ImageSupport<Image>> imageSupport = Optional.empty();
		private Optional<UIToolkit<Font, Color>> uiToolkit = Optional.empty();
		private Optional<FontManager<Font>> fontManager = Optional.empty();
		private Optional<DECEmulator<JavaFXTerminalPanel>> buffer = Optional.empty();

		public JavaFXTerminalPanel build() {
			return new JavaFXTerminalPanel(this);
		}

		public Builder withAudioSystem(AudioSystem audioSystem) {
			this.audioSystem = Optional.of(audioSystem);
			return this;
		}

		public Builder withBuffer(DECEmulator<JavaFXTerminalPanel> buffer) {
			this.buffer = Optional.of(buffer);
			return this;
		}

		public Builder withFontManager(FontManager<Font> fontManager) {
			this.fontManager = Optional.of(fontManager);
			return this;
		}

		public Builder withImageSupport(ImageSupport<Image> imageSupport) {
			this.imageSupport = Optional.of(imageSupport);
			return this;
		}

		public Builder withUiToolkit(UIToolkit<Font, Color> uiToolkit) {
			this.uiToolkit = Optional.of(uiToolkit);
			return this;
		}
	}

	class ScrollTimer extends Thread {

		int delay, direction;
		boolean running;
		int x, y;

		ScrollTimer() {
			super("ScrollTimer");
		}

		public void run() {
			try {
				while (running) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
					if (running) {
						Platform.runLater(new Runnable() {
							public void run() {
								doScroll();
							}
						});
					}
				}
			} catch (Throwable t) {
				LOG.error("Scroll timer failed.", t);
				setAutoScroll(0, 0, 0, 0);
			}
		}

		void doScroll() {
			if (scrollBar != null) {
				if (direction == 1) {
					adjustWindowBase(1);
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
			if (buffer.getSelectBegin().x() != 0) {
				recalcSelection(x, y);
			}
		}

		void reinit(int delay, int direction, int x, int y) {
			synchronized (scrollTimer) {
				this.delay = delay;
				this.direction = direction;
				this.x = x;
				this.y = y;
				scrollTimer.interrupt();
			}
		}

		void setDirection(int direction) {
			this.direction = direction;
		}

		void startRunning() {
			running = true;
			start();
		}

		void stopRunning() {
			running = false;
			synchronized (this) {
				interrupt();
			}
		}
	}

	private final class TerminalLayout extends Pane {
		private Canvas child;

		TerminalLayout(Canvas child) {
			super(child);
			this.child = child;
		}

		void relayout() {
			requestParentLayout();
		}

		@Override
		protected double computeMinWidth(double height) {
			return child.minWidth(height);
		}

		@Override
		protected double computeMinHeight(double width) {
			return child.minHeight(width);
		}

		@Override
		protected double computePrefWidth(double height) {
			return child.prefWidth(height);
		}

		@Override
		protected double computePrefHeight(double width) {
			return child.prefHeight(width);
		}

		@Override
		protected void layoutChildren() {

			if (LOG.isDebugEnabled()) {
				LOG.debug("Laying out terminal " + JavaFXTerminalPanel.this.hashCode());
			}

			final double th = getHeight();
			final double tw = getWidth();
			double cmaxw = child.maxWidth(th);
			double cmaxh = child.maxHeight(tw);
			double w = Math.min(cmaxw, tw);
			double h = Math.min(cmaxh, th);
			int x = (int) ((tw - w) / 2.0);
			int y = (int) ((th - h) / 2.0);
			child.resizeRelocate(x, y, w, h);
			if (!initialised) {
				initialised = true;
				recalculateFontAndDisplaySize();
			}
		}
	}
}
