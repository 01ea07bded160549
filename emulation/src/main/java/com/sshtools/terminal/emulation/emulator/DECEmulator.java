/*
 * Turns host output into screen state and user input into host bytes. writeBytes decodes bytes
 * into code points, keeping an incomplete multibyte tail in leftover and a split surrogate in
 * highSurrogate, and feeds each code point to process, a state machine that hands it to control,
 * print, esc, csi or string collection. Finished sequences act on the current buffer through
 * line(y), which reaches either the main screen (a SplitBuffer whose top rows spill into a 1000
 * line scrollback) or the alternate screen. Changed rows gather in updates and fullUpdate until
 * fireChanged tells listeners, and viewportCopy hands out a snapshot and clears those marks. Key
 * and mouse reports and query replies queue in an InputPipe that the host reader blocks on, and
 * the methods that change buffer, cursor or selection hold this object's lock.
 */
package com.sshtools.terminal.emulation.emulator;

import com.sshtools.terminal.emulation.Colors;
import com.sshtools.terminal.emulation.Modes;
import com.sshtools.terminal.emulation.Page;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.TerminalViewport;
import com.sshtools.terminal.emulation.VDUBuffer;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUInput;
import com.sshtools.terminal.emulation.Viewport;
import com.sshtools.terminal.emulation.WCWidth;
import com.sshtools.terminal.emulation.WindowManager;
import com.sshtools.terminal.emulation.buffer.BufferData;
import com.sshtools.terminal.emulation.buffer.FixedSizeInMemoryBufferData;
import com.sshtools.terminal.emulation.buffer.LineData;
import com.sshtools.terminal.emulation.buffer.SplitBuffer;
import com.sshtools.terminal.emulation.events.VDUKeyEvent;
import com.sshtools.terminal.emulation.events.ViewportEvent;
import com.sshtools.terminal.emulation.events.ViewportListener;
import com.sshtools.terminal.emulation.fonts.SoftFont;
import com.sshtools.terminal.emulation.placements.Placements;
import com.sshtools.terminal.emulation.util.Cell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DEC VT / xterm compatible emulator. Bytes from the host (see {@link #writeBytes}) are parsed
 * into a screen with a scrollback and an alternate screen; keys and mouse events from a display
 * (see {@link VDUInput}) and replies to queries become bytes for the host, read from
 * {@link #getTerminalInputStream()}. It works with no display at all.
 * <p>
 * The object itself is the buffer lock.
 *
 * @param <D> display type
 */
public class DECEmulator<D extends VDUDisplay<?>>
		implements VDUBuffer<D>, TerminalViewport<D, Modes, Viewport<D, Modes>>, VDUInput {
	static Logger LOG = LoggerFactory.getLogger(DECEmulator.class);

	/* DEC special graphics for 0x5f to 0x7e */
	private final static String DEC_GRAPHICS = "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b"
			+ "\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502\u2264\u2265"
			+ "\u03c0\u2260\u00a3\u00b7";
	private final static String WORD_CHARS = "_-./~:@%+=?&#";
	/**
	 * OSC, DCS, APC and IGNORE all gather text in string(); they differ only in what finishString
	 * does with it, and IGNORE text is dropped.
	 */
	private final static int GROUND = 0, ESC = 1, CSI = 2, OSC = 3, DCS = 4, APC = 5, IGNORE = 6;
	/**
	 * Characters past this length are dropped, but the string still ends and is acted on normally.
	 */
	private final static int MAX_STRING = 16 * 1024 * 1024;
	/**
	 * One daemon timer shared by every emulator, made on first use by blinker().
	 */
	private static Timer blinker;

	protected final Modes modes = new Modes();
	protected final FixedSizeInMemoryBufferData screen = new FixedSizeInMemoryBufferData();
	protected final FixedSizeInMemoryBufferData scrollback = new FixedSizeInMemoryBufferData();
	protected Charset charset = StandardCharsets.UTF_8;

	private final Colors colors = new Colors();
	private final PointerShapes pointerShapes = new PointerShapes();
	private final Placements placements = new Placements();
	private final List<ViewportListener> viewportListeners = new CopyOnWriteArrayList<>();
	private final List<ResizeListener> resizeListeners = new CopyOnWriteArrayList<>();
	private final InputPipe input = new InputPipe();
	private final OutputStream outputStream = new TerminalOutputStream(this, TerminalOutputStream.OUTPUT);
	/**
	 * data starts on main and is switched to alternate by switchScreen.
	 */
	private final SplitBuffer main = new SplitBuffer(screen, scrollback);
	private final FixedSizeInMemoryBufferData alternate = new FixedSizeInMemoryBufferData();
	private final ByteArrayOutputStream recordBuffer = new ByteArrayOutputStream();
	private final StringBuilder params = new StringBuilder();
	private final StringBuilder escIntermediates = new StringBuilder();
	private final StringBuilder string = new StringBuilder();
	private final Set<Integer> updates = new HashSet<>();
	/**
	 * Designations of G0 to G3 as final characters: 'B' is the default, '0' remaps 0x5f to 0x7e
	 * through DEC_GRAPHICS, and 'A' turns '#' into code point 0xa3 (see print).
	 */
	private final int[] charsets = { 'B', 'B', 'B', 'B' };
	private final SoftFont[] softFonts = new SoftFont[4];

	private D display;
	private String terminalType;
	private String answerBack = "";
	private String windowTitle;
	private String iconTitle;
	private int columns = 80, rows = 24;
	/**
	 * The buffer that windowBase counts rows in; line(y) writes to its screen part.
	 */
	private BufferData data = main;
	/**
	 * First buffer row shown; maxWindowBase() (the scrollback limit on main, 0 on alternate) means
	 * the view follows the live screen.
	 */
	private int windowBase;
	/**
	 * Cursor coordinates are screen rows and columns from 0, not buffer rows; viewportCopy and apc
	 * add the scrollback limit to get buffer rows.
	 */
	private int cursorX, cursorY;
	/**
	 * Set when a character fills the last column with autowrap on; the next printable character
	 * wraps first, and most movement clears it.
	 */
	private boolean wrapPending;
	/**
	 * Scroll region, both rows inclusive.
	 */
	private int top, bottom;
	/**
	 * Current rendition: attr flags plus foreground, background and underline values, each read as
	 * a palette index or as 0xRRGGBB depending on its COLOR_ or RGB_ flag in attr.
	 */
	private int attr, fg, bg, ul;
	/**
	 * Index into charsets and softFonts, set to 1 by SO and 0 by SI.
	 */
	private int gl;
	private boolean[] tabs;
	/**
	 * Array from saveCursor, null until something is saved; restoring null homes the cursor.
	 */
	private int[] saved;
	private int lastChar = -1;
	private int state;
	/**
	 * prefix is a private marker (one of <=>?) taken only as the first CSI byte; intermediate
	 * holds the last 0x20 to 0x2f byte.
	 */
	private char prefix, intermediate;
	private boolean stringEsc;
	private CharsetDecoder decoder;
	private byte[] leftover = new byte[0];
	private int highSurrogate;
	/**
	 * majorChange makes the next content event major (reset, resize, screen switch); blinkSeen,
	 * once print sets it, makes each blink tick repaint the whole view.
	 */
	private boolean fullUpdate = true, majorChange, windowBaseDirty, blinkSeen;
	private boolean blinkOn = true;
	private TimerTask blinkTask;
	/**
	 * anchor is where a selection began and point its moving end, both in buffer rows; a null
	 * anchor means no selection.
	 */
	private Cell anchor, point;
	private boolean verticalSelection;
	/**
	 * True after a keypad key sent its application sequence, so the character event that follows
	 * is dropped.
	 */
	private boolean keypadSent;
	/**
	 * Report button held down, or -1 for none.
	 */
	private int mouseButton = -1;
	private int inputEOL, outputEOL;
	private boolean localEcho;
	private boolean recordPrintableOnly;
	private OutputStream recording;

	public DECEmulator() {
		this("xterm");
	}

	public DECEmulator(String terminalType) {
		this.terminalType = terminalType;
		// The scrollback's size is the most lines it keeps.
		scrollback.setSize(1000);
		alternate.setSize(rows);
		// Gives the screens their 24 rows of 80 columns before resetState builds tab stops for
		// those columns.
		resizeBuffers();
		resetState();
		// The colour listener may be called from another thread, so it takes the buffer lock
		// before notifying and repainting.
		colors.addListener((type, c) -> {
			synchronized (this) {
				var e = event(false);
				for (var l : viewportListeners)
					l.colorsChanged(e);
				redisplay();
			}
		});
	}

	/*
	 * Terminal
	 */

	@Override
	public String getTerminalType() {
		return terminalType;
	}

	@Override
	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public int getRows() {
		return rows;
	}

	@Override
	public OutputStream getTerminalOutputStream() {
		return outputStream;
	}

	@Override
	public InputStream getTerminalInputStream() {
		return input;
	}

	@Override
	public void writeString(String string) {
		synchronized (this) {
			// len -1 records the whole array; the code points then go to process directly,
			// bypassing the decoder and leftover.
			record(string.getBytes(StandardCharsets.UTF_8), 0, -1);
			var oy = cursorY;
			string.codePoints().forEach(this::process);
			afterWrite(oy);
		}
	}

	@Override
	public void writeBytes(byte[] buf, int off, int len) {
		synchronized (this) {
			record(buf, off, len);
			// Bytes left undecoded last time go in front, so a multibyte character split across
			// two calls is decoded whole.
			var in = ByteBuffer.allocate(leftover.length + len);
			in.put(leftover).put(buf, off, len).flip();
			var out = CharBuffer.allocate(in.remaining() + 2);
			// Decoding with endOfInput false leaves an incomplete trailing sequence in the buffer,
			// and it is saved as the new leftover.
			decoder.decode(in, out, false);
			leftover = new byte[in.remaining()];
			in.get(leftover);
			out.flip();
			var oy = cursorY;
			while (out.hasRemaining()) {
				var c = out.get();
				// A surrogate pair may be split across calls, so the high half waits in
				// highSurrogate for its low half.
				if (Character.isHighSurrogate(c))
					highSurrogate = c;
				else if (Character.isLowSurrogate(c) && highSurrogate != 0) {
					process(Character.toCodePoint((char) highSurrogate, c));
					highSurrogate = 0;
				} else
					process(c);
			}
			afterWrite(oy);
		}
	}

	@Override
	public void clearScreen() {
		synchronized (this) {
			// Only screen rows are erased; the scrollback is kept, and erase still paints the
			// current background colour when one is set.
			for (var y = 0; y < rows; y++)
				erase(line(y), 0, columns, true);
			cursorX = cursorY = 0;
			wrapPending = false;
			fullUpdate = true;
			fireChanged();
		}
	}

	@Override
	public void reset() {
		synchronized (this) {
			// Returns to main first, so the erase below hits the main screen.
			if (data != main)
				switchScreen(false, false);
			resetState();
			for (var y = 0; y < rows; y++)
				erase(line(y), 0, columns, true);
			placements.clear();
			windowTitle = iconTitle = null;
			majorChange = fullUpdate = true;
			fireChanged();
		}
	}

	@Override
	public boolean isLocalEcho() {
		return localEcho;
	}

	@Override
	public void setLocalEcho(boolean localEcho) {
		this.localEcho = localEcho;
	}

	@Override
	public int getInputEOL() {
		return inputEOL;
	}

	@Override
	public void setInputEOL(int eol) {
		this.inputEOL = eol;
	}

	@Override
	public int getOutputEOL() {
		return outputEOL;
	}

	@Override
	public void setOutputEOL(int eol) {
		this.outputEOL = eol;
	}

	@Override
	public String getAnswerBack() {
		return answerBack;
	}

	@Override
	public void setAnswerBack(String answerBack) {
		this.answerBack = answerBack;
	}

	@Override
	public String getWindowTitle() {
		return windowTitle;
	}

	@Override
	public boolean isRecordPrintableOnly() {
		return recordPrintableOnly;
	}

	@Override
	public void setRecordPrintableOnly(boolean recordPrintableOnly) {
		this.recordPrintableOnly = recordPrintableOnly;
	}

	@Override
	public synchronized void startRecording(OutputStream out) {
		recordBuffer.reset();
		recording = out;
	}

	@Override
	public synchronized void stopRecording() {
		flushRecording();
		recording = null;
	}

	@Override
	public OutputStream getRecordingStream() {
		return recording;
	}

	/*
	 * Viewport
	 */

	@Override
	public D getDisplay() {
		return display;
	}

	@Override
	public void setDisplay(D display) {
		synchronized (this) {
			this.display = display;
			if (display == null && blinkTask != null) {
				blinkTask.cancel();
				blinkTask = null;
			} else if (display != null && blinkTask == null) {
				blinkTask = new TimerTask() {
					@Override
					public void run() {
						blink();
					}
				};
				blinker().schedule(blinkTask, 500, 500);
			}
			redisplay();
		}
	}

	@Override
	public int getDisplayRows() {
		// Example: 30 rows in use, windowBase 10, 24 rows gives min(24, 20) = 20 rows with lines.
		return Math.min(rows, Math.max(0, data.getLimit() - windowBase));
	}

	@Override
	public synchronized Page getPage() {
		// This page is over the live buffer, unlike the copy made by viewportCopy.
		return new Page(cursorX, cursorY, windowBase, data, placements);
	}

	@Override
	public Colors getColors() {
		return colors;
	}

	@Override
	public Modes getModes() {
		return modes;
	}

	@Override
	public Object getBufferLock() {
		return this;
	}

	@Override
	public boolean isFullUpdate() {
		return fullUpdate;
	}

	@Override
	public synchronized Set<Integer> getUpdates() {
		return new HashSet<>(updates);
	}

	@Override
	public boolean isCursorOn() {
		// The cursor is hidden on the off phase only while cursor blinking is on.
		return modes.isCursorVisible() && (!modes.isCursorBlink() || blinkOn);
	}

	@Override
	public boolean isBlinkOn() {
		return blinkOn;
	}

	@Override
	public boolean isSwapColors() {
		return modes.isReverseVideo();
	}

	@Override
	public boolean isSelected() {
		return anchor != null;
	}

	@Override
	public boolean isVerticalSelection() {
		return verticalSelection;
	}

	@Override
	public Cell getSelectBegin() {
		return selection()[0];
	}

	@Override
	public Cell getSelectEnd() {
		return selection()[1];
	}

	@Override
	public void setScreenSize(int columns, int rows, boolean remote) {
		synchronized (this) {
			// Both sizes are at least 1, and an unchanged size does nothing, not even notify.
			columns = Math.max(1, columns);
			rows = Math.max(1, rows);
			if (columns == this.columns && rows == this.rows)
				return;
			// Shrinking main example: 24 to 20 rows with the cursor on row 21 gives keep 22,
			// deletes rows 22 and 23, setSize(20) moves the top two rows into the scrollback, and
			// the cursor ends on row 19; with the cursor on row 5 only blank bottom rows go.
			if (rows < this.rows) {
				if (data == main) {
					/* Blank rows below the cursor go first, then the top rows go into the scrollback */
					var keep = Math.max(rows, cursorY + 1);
					screen.deleteLines(keep, this.rows - keep);
					main.setSize(rows);
					cursorY -= keep - rows;
				} else
					alternate.setSize(rows);
			} else
				main.setSize(rows);
			this.columns = columns;
			this.rows = rows;
			resizeBuffers();
			alternate.setSize(rows);
			// Fills in every row so line(y) works for the whole new height on both screens.
			screen.get(rows - 1);
			alternate.get(rows - 1);
			cursorX = Math.min(cursorX, columns - 1);
			cursorY = Math.max(0, Math.min(cursorY, rows - 1));
			wrapPending = false;
			top = 0;
			bottom = rows - 1;
			// Tab stops go back to every 8 columns; stops the host set are lost.
			resetTabs();
			// Any resize jumps the view to the live screen.
			windowBase = maxWindowBase();
			windowBaseDirty = majorChange = fullUpdate = true;
			for (var l : resizeListeners)
				l.screenResize(this, columns, rows, remote);
			fireChanged();
		}
	}

	/*
	 * TerminalViewport
	 */

	@Override
	public Viewport<D, Modes> viewportCopy() {
		synchronized (this) {
			// Buffer row of screen row 0: the scrollback limit on main, 0 on alternate.
			var base = data == main ? scrollback.getLimit() : 0;
			// The copy holds only the visible rows, so its rows are display rows starting at
			// windowBase.
			var copy = new FixedSizeInMemoryBufferData(rows);
			copy.setMaximumWidth(Math.max(columns, data.getMaximumWidth()));
			copy.setWidth(columns);
			copy.setSize(rows);
			var displayRows = getDisplayRows();
			for (var r = 0; r < displayRows; r++)
				copy.get(r).copyFrom(data.get(windowBase + r));
			// Updates are screen rows, turned into display rows; example: scrollback 100,
			// windowBase 90, screen row 3 becomes row 13, and rows outside 0 to rows - 1 are
			// dropped.
			var ups = updates.stream().map(y -> base + y - windowBase).filter(y -> y >= 0 && y < this.rows)
					.collect(Collectors.toSet());
			var sel = selection();
			var v = new ViewportCopy<D>(this, display, columns, rows, displayRows,
					new Page(cursorX, base + cursorY - windowBase, windowBase, copy, placements), new Colors(colors),
					modes, fullUpdate, ups, isCursorOn(), blinkOn, modes.isReverseVideo(), anchor != null,
					verticalSelection, new Cell(sel[0].x(), sel[0].y() - windowBase),
					new Cell(sel[1].x(), sel[1].y() - windowBase));
			// Taking a copy consumes the pending changes, so the next copy reports only newer
			// ones.
			updates.clear();
			fullUpdate = false;
			return v;
		}
	}

	@Override
	public void redisplay() {
		synchronized (this) {
			fullUpdate = true;
			fireChanged();
		}
	}

	@Override
	public void setWindowBase(int windowBase) {
		synchronized (this) {
			// Clamped to 0 through maxWindowBase(); an unchanged base sends no event.
			windowBase = Math.max(0, Math.min(windowBase, maxWindowBase()));
			if (windowBase != this.windowBase) {
				this.windowBase = windowBase;
				windowBaseDirty = fullUpdate = true;
				fireChanged();
			}
		}
	}

	@Override
	public void setCursorDisplayPosition(int x, int y) {
		synchronized (this) {
			mark(cursorY);
			cursorX = Math.max(0, Math.min(x, columns - 1));
			cursorY = Math.max(0, Math.min(y, rows - 1));
			wrapPending = false;
			mark(cursorY);
		}
	}

	@Override
	public Optional<? extends VDUInput> getInputEvents() {
		return Optional.of(this);
	}

	@Override
	public PointerShapes getPointerShapes() {
		return pointerShapes;
	}

	@Override
	public void addTerminalBufferListener(ViewportListener listener) {
		viewportListeners.add(listener);
	}

	@Override
	public void removeTerminalBufferListener(ViewportListener listener) {
		viewportListeners.remove(listener);
	}

	@Override
	public void addResizeListener(ResizeListener listener) {
		resizeListeners.add(listener);
	}

	@Override
	public void removeResizeListener(ResizeListener listener) {
		resizeListeners.remove(listener);
	}

	@Override
	public void select(Cell start) {
		synchronized (this) {
			anchor = point = start;
			selectionChanged();
		}
	}

	@Override
	public void extendSelection(int x, int y, boolean forward) {
		synchronized (this) {
			if (anchor == null)
				anchor = new Cell(x, y);
			// x may equal columns because the end of a selection is exclusive; a missing anchor
			// starts at the given cell.
			point = new Cell(Math.max(0, Math.min(x, columns)), Math.max(0, y));
			selectionChanged();
		}
	}

	@Override
	public void selectWord(int x, int y) {
		synchronized (this) {
			if (y < 0 || y >= data.getLimit())
				return;
			var l = data.get(y);
			x = Math.max(0, Math.min(x, columns - 1));
			var s = x;
			var e = x;
			// A cell that is not a word character selects just that one cell.
			if (isWordChar(l.getCodepoint(x))) {
				while (s > 0 && isWordChar(l.getCodepoint(s - 1)))
					s--;
				while (e < columns - 1 && isWordChar(l.getCodepoint(e + 1)))
					e++;
			}
			anchor = new Cell(s, y);
			// e + 1 because the end x is exclusive.
			point = new Cell(e + 1, y);
			selectionChanged();
		}
	}

	@Override
	public void selectLine(int y) {
		synchronized (this) {
			anchor = new Cell(0, y);
			point = new Cell(columns, y);
			selectionChanged();
		}
	}

	@Override
	public void setVerticalSelection(boolean verticalSelection) {
		synchronized (this) {
			if (verticalSelection != this.verticalSelection) {
				this.verticalSelection = verticalSelection;
				if (anchor != null)
					selectionChanged();
			}
		}
	}

	@Override
	public void clearSelection() {
		synchronized (this) {
			if (anchor != null) {
				anchor = point = null;
				selectionChanged();
			}
		}
	}

	@Override
	public String getSelection() {
		synchronized (this) {
			if (anchor == null)
				return null;
			var sel = selection();
			var b = new StringBuilder();
			for (var y = sel[0].y(); y <= sel[1].y() && y < data.getLimit(); y++) {
				if (y < 0)
					continue;
				// A vertical selection uses the same column range on every row; otherwise the
				// first row starts at the begin x, the last stops at the end x, and rows between
				// are whole.
				var from = verticalSelection || y == sel[0].y() ? sel[0].x() : 0;
				var to = verticalSelection || y == sel[1].y() ? sel[1].x() : columns;
				var l = data.get(y);
				var t = new StringBuilder();
				for (var x = from; x < Math.min(to, l.getLimit()); x++) {
					var cp = l.getCodepoint(x);
					// Code point 0 is the right half of a wide character (see print), so skipping
					// it puts each wide character in once.
					if (cp != 0)
						t.appendCodePoint(cp);
				}
				// Rows after the first start a new line, and trailing spaces are stripped from
				// each row.
				if (b.length() > 0 || y > sel[0].y())
					b.append('\n');
				b.append(t.toString().stripTrailing());
			}
			return b.toString();
		}
	}

	/*
	 * VDUInput
	 */

	@Override
	public void keyPressed(VDUInputEvent event, boolean repeat) {
		synchronized (this) {
			// Key repeats are dropped while autorepeat mode is off.
			if (repeat && !modes.isAutoRepeat())
				return;
			var key = event.getKey();
			var chars = event.getCharacters();
			var mods = event.getModifiers();
			/* A keypad key that sent its application sequence is not typed again as a character */
			var swallow = keypadSent && key == null;
			// Set for a NUMPAD key with no characters in application keypad mode; the next event
			// with no key is then dropped.
			keypadSent = key != null && chars == null && modes.isApplicationKeypad() && key.name().startsWith("NUMPAD");
			if (swallow)
				return;
			var out = key == null ? typed(chars, mods) : key(key, chars, mods);
			if (out == null || out.isEmpty())
				return;
			// Sending anything scrolls the view back to the live screen.
			setWindowBase(maxWindowBase());
			send(out);
			// Echoed text has its line ends made CR LF: both "\r\n" and a lone "\r" become "\r\n".
			if (localEcho)
				writeString(out.replace("\r\n", "\r").replace("\r", "\r\n"));
		}
	}

	@Override
	public void keyReleased(VDUInputEvent event) {
	}

	@Override
	public boolean mousePressed(int column, int row, int x, int y, int modifiers) {
		synchronized (this) {
			if (modes.getMouseReport() == 0)
				return false;
			// 384 is the wheel up and down bits of VDUInput; wheel up reports 64 and down 65,
			// while mode 9 consumes the wheel without a report.
			if ((modifiers & 384) != 0) {
				if (modes.getMouseReport() != 9)
					mouseReport((modifiers & 128) != 0 ? 64 : 65, column, row, modifiers, true);
				return true;
			}
			// Modifier bits 16, 64 and 32 become report buttons 0, 2 and 1, with 16 tested first;
			// no button bit gives 0.
			mouseButton = (modifiers & 16) != 0 ? 0 : (modifiers & 64) != 0 ? 2 : (modifiers & 32) != 0 ? 1 : 0;
			mouseReport(mouseButton, column, row, modifiers, true);
			return true;
		}
	}

	@Override
	public boolean mouseReleased(int column, int row, int x, int y, int modifiers) {
		synchronized (this) {
			if (modes.getMouseReport() == 0)
				return false;
			if ((modifiers & 384) == 0 && modes.getMouseReport() != 9 && mouseButton != -1)
				mouseReport(modes.isSgrMouse() ? mouseButton : 3, column, row, modifiers, false);
			mouseButton = -1;
			return true;
		}
	}

	@Override
	public boolean mouseMoved(int column, int row, int x, int y, int modifiers) {
		synchronized (this) {
			var m = modes.getMouseReport();
			if (m == 1003 || (m == 1002 && mouseButton != -1)) {
				// Motion adds 32 to the button; motion with no button (only in mode 1003) reports
				// 35.
				mouseReport(32 + (mouseButton == -1 ? 3 : mouseButton), column, row, modifiers, true);
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean mouseEntered(int column, int row, int x, int y, int modifiers) {
		// Entering and leaving are consumed while reporting is on but send nothing.
		return modes.getMouseReport() != 0;
	}

	@Override
	public boolean mouseExited(int column, int row, int x, int y, int modifiers) {
		return modes.getMouseReport() != 0;
	}

	/**
	 * Called when the host sets the window title (OSC 0 or 2).
	 *
	 * @param title new title
	 */
	protected void windowTitleChanged(String title) {
	}

	/**
	 * Bytes for the host, e.g. replies to queries.
	 *
	 * @param text text to send
	 */
	protected void send(String text) {
		// Encoded in the current charset and queued for the host; replies are not recorded.
		input.put(text.getBytes(charset));
	}

	/*
	 * Parser
	 */

	private void process(int c) {
		switch (state) {
		case GROUND:
			// In ground state, C0 codes and DEL go to control (DEL has no case there), all else
			// prints.
			if (c < 0x20 || c == 0x7f)
				control(c);
			else
				print(c);
			break;
		case ESC:
			esc(c);
			break;
		case CSI:
			csi(c);
			break;
		default:
			string(c);
			break;
		}
	}

	private void control(int c) {
		switch (c) {
		case 0x05:
			send(answerBack);
			break;
		case 0x07:
			if (display != null && display.getAudio() != null)
				display.getAudio().beep();
			break;
		case 0x08:
			if (cursorX > 0)
				cursorX--;
			wrapPending = false;
			break;
		case 0x09:
			tab(1);
			break;
		case 0x0a:
		case 0x0b:
		case 0x0c:
			lineFeed();
			// LF, VT and FF also return to column 0 in newline mode or when output EOL is CR LF or
			// LF.
			if (modes.isLineFeedNewLine() || outputEOL == EOL_CR_LF || outputEOL == EOL_LF)
				cursorX = 0;
			recordText("\n");
			break;
		case 0x0d:
			cursorX = 0;
			wrapPending = false;
			// With output EOL CR, a lone CR also feeds a line.
			if (outputEOL == EOL_CR) {
				lineFeed();
				recordText("\n");
			}
			break;
		case 0x0e:
			gl = 1;
			break;
		case 0x0f:
			gl = 0;
			break;
		// CAN and SUB abandon an escape or control sequence.
		case 0x18:
		case 0x1a:
			state = GROUND;
			break;
		case 0x1b:
			startEsc();
			break;
		}
	}

	private void startEsc() {
		state = ESC;
		escIntermediates.setLength(0);
	}

	private void esc(int c) {
		// Intermediate bytes gather until a final byte arrives.
		if (c >= 0x20 && c <= 0x2f) {
			escIntermediates.append((char) c);
			return;
		}
		// C0 codes inside an escape are carried out at once without ending it, and ESC restarts it
		// through startEsc.
		if (c < 0x20) {
			control(c);
			return;
		}
		state = GROUND;
		if (escIntermediates.length() > 0) {
			var inter = escIntermediates.toString();
			// '(' ')' '*' '+' designate G0 to G3; the rest of the intermediates plus the final
			// byte form the name, e.g. ESC ( 0 puts '0' in G0.
			var g = "()*+".indexOf(inter.charAt(0));
			if (g != -1)
				designate(g, inter.substring(1) + (char) c);
			else if (inter.equals("#"))
				lineAttributes(c);
			return;
		}
		switch (c) {
		case '[':
			state = CSI;
			params.setLength(0);
			prefix = intermediate = 0;
			break;
		case ']':
			startString(OSC);
			break;
		case 'P':
			startString(DCS);
			break;
		case '_':
			startString(APC);
			break;
		case 'X':
		case '^':
			startString(IGNORE);
			break;
		case '7':
			saved = saveCursor();
			break;
		case '8':
			restoreCursor(saved);
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			cursorX = 0;
			lineFeed();
			break;
		case 'M':
			reverseIndex();
			break;
		case 'H':
			// HTS sets a tab stop at the cursor column.
			tabs[cursorX] = true;
			break;
		case 'c':
			reset();
			break;
		case '=':
			modes.setApplicationKeypad(true);
			break;
		case '>':
			modes.setApplicationKeypad(false);
			break;
		}
	}

	private void startString(int s) {
		state = s;
		string.setLength(0);
		stringEsc = false;
	}

	private void string(int c) {
		// An ESC inside a string ends it: ESC \ just terminates, and any other byte after the ESC
		// starts a new escape sequence with that byte.
		if (stringEsc) {
			stringEsc = false;
			var s = state;
			state = GROUND;
			finishString(s);
			if (c != '\\') {
				startEsc();
				esc(c);
			}
		} else if (c == 0x1b)
			stringEsc = true;
		else if (c == 0x07 && state == OSC) {
			state = GROUND;
			finishString(OSC);
		} else if (c == 0x18 || c == 0x1a)
			state = GROUND;
		else if (string.length() < MAX_STRING)
			string.appendCodePoint(c);
	}

	private void finishString(int s) {
		var str = string.toString();
		string.setLength(0);
		if (s == OSC)
			osc(str);
		else if (s == DCS)
			dcs(str);
		else if (s == APC)
			apc(str);
	}

	private void csi(int c) {
		if (c >= 0x30 && c <= 0x3f) {
			// A private marker counts only as the very first byte; later ones land in params and
			// parse to defaults.
			if (params.length() == 0 && prefix == 0 && "<=>?".indexOf(c) != -1)
				prefix = (char) c;
			else
				params.append((char) c);
		} else if (c >= 0x20 && c <= 0x2f)
			intermediate = (char) c;
		else if (c >= 0x40 && c <= 0x7e) {
			state = GROUND;
			try {
				// Split keeps empty fields, so "1;;3" gives three parameters with the middle one
				// taking its default.
				dispatch(c, params.toString().split(";", -1));
			} catch (RuntimeException re) {
				LOG.debug("Bad control sequence.", re);
			}
		} else if (c < 0x20)
			control(c);
	}

	private static int param(String[] p, int i, int def) {
		if (i >= p.length)
			return def;
		var s = p[i];
		// Only the part before a colon counts here; empty or unparsable text gives def.
		var idx = s.indexOf(':');
		if (idx != -1)
			s = s.substring(0, idx);
		try {
			return s.isEmpty() ? def : Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

	private static int count(String[] p, int i) {
		// Zero and negative counts become 1.
		return Math.max(1, param(p, i, 1));
	}

	private void dispatch(int c, String[] p) {
		if (prefix == '?') {
			switch (c) {
			case 'h':
			case 'l':
				for (var i = 0; i < p.length; i++)
					decset(param(p, i, 0), c == 'h');
				break;
			case 'J':
				eraseInDisplay(param(p, 0, 0));
				break;
			case 'K':
				eraseInLine(param(p, 0, 0));
				break;
			case 'n':
				// Cursor report with '?'; in origin mode the row counts from the region top.
				if (param(p, 0, 0) == 6)
					send("\033[?" + (cursorY + 1 - (modes.isOrigin() ? top : 0)) + ";" + (cursorX + 1) + "R");
				break;
			}
			return;
		}
		if (prefix == '>') {
			if (c == 'c' && param(p, 0, 0) == 0)
				send("\033[>1;10;0c");
			return;
		}
		// Other private markers and any intermediate but '!' make the sequence a no-op.
		if (prefix != 0)
			return;
		if (intermediate == '!') {
			// CSI ! p is a soft reset.
			if (c == 'p')
				softReset();
			return;
		}
		if (intermediate != 0)
			return;
		var n = count(p, 0);
		switch (c) {
		case '@':
			line(cursorY).insertSpaces(cursorX, n);
			// Inserted cells are erased again so they take the current background colour.
			erase(line(cursorY), cursorX, Math.min(n, columns - cursorX), false);
			mark(cursorY);
			break;
		case 'A':
			// Moving up stops at the top margin if the cursor starts at or below it, else at row
			// 0; moving down mirrors this at the bottom.
			cursorY = Math.max(cursorY >= top ? top : 0, cursorY - n);
			break;
		case 'B':
		case 'e':
			cursorY = Math.min(cursorY <= bottom ? bottom : rows - 1, cursorY + n);
			break;
		case 'C':
		case 'a':
			cursorX = Math.min(columns - 1, cursorX + n);
			break;
		case 'D':
			cursorX = Math.max(0, Math.min(cursorX, columns - 1) - n);
			break;
		case 'E':
			cursorY = Math.min(cursorY <= bottom ? bottom : rows - 1, cursorY + n);
			cursorX = 0;
			break;
		case 'F':
			cursorY = Math.max(cursorY >= top ? top : 0, cursorY - n);
			cursorX = 0;
			break;
		case 'G':
		case '`':
			cursorX = Math.min(columns - 1, n - 1);
			break;
		case 'H':
		case 'f':
			// Row comes first, then column, both from 1.
			moveTo(count(p, 1) - 1, n - 1);
			break;
		case 'd':
			moveTo(cursorX, n - 1);
			break;
		case 'I':
			tab(n);
			break;
		case 'Z':
			// Back tab to the previous stop or column 0; example: cursor 20 with stops at 8 and 16
			// lands on 16.
			for (var i = 0; i < n; i++) {
				do
					cursorX--;
				while (cursorX > 0 && !tabs[cursorX]);
			}
			cursorX = Math.max(0, cursorX);
			break;
		case 'J':
			eraseInDisplay(param(p, 0, 0));
			break;
		case 'K':
			eraseInLine(param(p, 0, 0));
			break;
		case 'L':
			// Insert and delete line act only with the cursor inside the region and return to
			// column 0.
			if (cursorY >= top && cursorY <= bottom) {
				scrollDown(cursorY, bottom, n);
				cursorX = 0;
			}
			break;
		case 'M':
			if (cursorY >= top && cursorY <= bottom) {
				scrollUp(cursorY, bottom, n, false);
				cursorX = 0;
			}
			break;
		case 'P':
			line(cursorY).deleteCharacters(cursorX, n);
			// Erases the columns freed at the line end; example: 80 columns, cursor 75, count 10
			// erases from 75 for 5 cells.
			erase(line(cursorY), Math.max(cursorX, columns - n), Math.min(n, columns - cursorX), false);
			mark(cursorY);
			break;
		case 'X':
			erase(line(cursorY), cursorX, Math.min(n, columns - cursorX), false);
			mark(cursorY);
			break;
		case 'S':
			// Scroll up moves lines into the scrollback when the region is the whole main screen.
			scrollUp(top, bottom, n, true);
			break;
		case 'T':
			// With two or more parameters this does nothing.
			if (p.length < 2)
				scrollDown(top, bottom, n);
			break;
		case 'b':
			if (lastChar != -1) {
				// Repeating the last printed character is capped at one screen of cells.
				for (var i = 0; i < Math.min(n, columns * rows); i++)
					print(lastChar);
			}
			break;
		case 'r': {
			var t = param(p, 0, 1) - 1;
			var b = param(p, 1, rows) - 1;
			// An explicit bottom of 0 gives -1 and means the last row; example "5;20" sets rows 4
			// to 19. The region needs two or more rows and then homes the cursor.
			if (b >= rows || b == -1)
				b = rows - 1;
			if (t >= 0 && t < b) {
				top = t;
				bottom = b;
				moveTo(0, 0);
			}
			break;
		}
		case 's':
			saved = saveCursor();
			break;
		case 'u':
			restoreCursor(saved);
			break;
		case 'm':
			sgr(p);
			break;
		case 'h':
		case 'l':
			for (var i = 0; i < p.length; i++) {
				var m = param(p, i, 0);
				if (m == 4)
					modes.setInsert(c == 'h');
				else if (m == 20)
					modes.setLineFeedNewLine(c == 'h');
			}
			break;
		case 'n':
			if (param(p, 0, 0) == 5)
				send("\033[0n");
			else if (param(p, 0, 0) == 6)
				send("\033[" + (cursorY + 1 - (modes.isOrigin() ? top : 0)) + ";" + (cursorX + 1) + "R");
			break;
		case 'c':
			if (param(p, 0, 0) == 0) {
				var t = terminalType.toLowerCase(Locale.ROOT);
				// The device attributes reply is picked by the terminal type's prefix.
				send(t.startsWith("vt1") || t.startsWith("ansi") ? "\033[?1;2c"
						: t.startsWith("vt2") ? "\033[?62;1;6;22c" : "\033[?63;1;6;22c");
			}
			break;
		case 'g':
			if (param(p, 0, 0) == 0)
				tabs[Math.min(cursorX, columns - 1)] = false;
			else if (param(p, 0, 0) == 3)
				Arrays.fill(tabs, false);
			break;
		case 't':
			windowOp(p);
			break;
		}
		// Every sequence but REP clears a pending wrap; REP's prints set their own.
		if (c != 'b')
			wrapPending = false;
	}

	private void decset(int mode, boolean on) {
		switch (mode) {
		case 1:
			modes.setApplicationCursorKeys(on);
			break;
		case 5:
			modes.setReverseVideo(on);
			fullUpdate = true;
			break;
		case 6:
			modes.setOrigin(on);
			moveTo(0, 0);
			break;
		case 7:
			modes.setAutoWrap(on);
			break;
		case 12:
			modes.setCursorBlink(on);
			break;
		case 25:
			modes.setCursorVisible(on);
			break;
		case 9:
		case 1000:
		case 1002:
		case 1003:
			// One mouse mode at a time: switching one on replaces the other, and switching off
			// clears only the active mode.
			if (on)
				modes.setMouseReport(mode);
			else if (modes.getMouseReport() == mode)
				modes.setMouseReport(0);
			mouseButton = -1;
			break;
		case 1006:
			modes.setSgrMouse(on);
			break;
		case 47:
		case 1047:
			switchScreen(on, false);
			break;
		case 1048:
			if (on)
				saved = saveCursor();
			else
				restoreCursor(saved);
			break;
		// 1049 saves the cursor before switching and clearing; on exit it switches back first so
		// the cursor is restored onto the main screen.
		case 1049:
			if (on)
				saved = saveCursor();
			switchScreen(on, on);
			if (!on)
				restoreCursor(saved);
			break;
		case 2004:
			modes.setBracketedPaste(on);
			break;
		}
	}

	private void sgr(String[] p) {
		for (var i = 0; i < p.length; i++) {
			var s = p[i];
			// Colon fields, as in "4:3" or "38:2::r:g:b", are kept for underline styles and
			// extended colours.
			var sub = s.indexOf(':') == -1 ? null : s.split(":", -1);
			var v = param(p, i, 0);
			switch (v) {
			case 0:
				attr = fg = bg = ul = 0;
				break;
			case 1:
				attr |= Colors.BOLD;
				break;
			case 2:
				attr |= Colors.LOW;
				break;
			case 3:
				attr |= Colors.ITALIC;
				break;
			case 4: {
				attr &= ~Colors.ANY_UNDERLINE;
				// 4 alone or 4:1 is a single underline; 4:0 or a style above 5 just clears
				// underlining.
				var style = sub == null || sub.length < 2 || sub[1].isEmpty() ? 1 : Integer.parseInt(sub[1]);
				if (style > 0 && style < 6)
					attr |= new int[] { 0, Colors.UNDERLINE, Colors.DOUBLE_UNDERLINE, Colors.CURLY_UNDERLINE,
							Colors.DOTTED_UNDERLINE, Colors.DASHED_UNDERLINE }[style];
				break;
			}
			case 5:
			case 6:
				attr |= Colors.BLINK;
				break;
			case 7:
				attr |= Colors.INVERT;
				break;
			case 8:
				attr |= Colors.INVISIBLE;
				break;
			case 9:
				attr |= Colors.STRIKETHROUGH;
				break;
			case 21:
				attr = attr & ~Colors.ANY_UNDERLINE | Colors.DOUBLE_UNDERLINE;
				break;
			case 22:
				attr &= ~(Colors.BOLD | Colors.LOW);
				break;
			case 23:
				attr &= ~Colors.ITALIC;
				break;
			case 24:
				attr &= ~Colors.ANY_UNDERLINE;
				break;
			case 25:
				attr &= ~Colors.BLINK;
				break;
			case 27:
				attr &= ~Colors.INVERT;
				break;
			case 28:
				attr &= ~Colors.INVISIBLE;
				break;
			case 29:
				attr &= ~Colors.STRIKETHROUGH;
				break;
			case 38:
			case 48:
			case 58: {
				var target = v == 38 ? 0 : v == 48 ? 1 : 2;
				int[] col;
				if (sub != null)
					col = extendedColor(sub, 1, true);
				else {
					// The semicolon form uses the following parameters, and i skips them so they
					// are not read as codes; example "38;5;196" uses two and skips "5" and "196".
					var rest = Arrays.copyOfRange(p, i + 1, p.length);
					col = extendedColor(rest, 0, false);
					i += col[2];
				}
				if (col[0] != -1)
					setColor(target, col[0] == 1, col[1]);
				break;
			}
			case 39:
				attr &= ~(Colors.COLOR_FG | Colors.RGB_FG);
				fg = 0;
				break;
			case 49:
				attr &= ~(Colors.COLOR_BG | Colors.RGB_BG);
				bg = 0;
				break;
			case 59:
				attr &= ~(Colors.COLOR_UL | Colors.RGB_UL);
				ul = 0;
				break;
			default:
				if (v >= 30 && v <= 37)
					setColor(0, false, v - 30);
				else if (v >= 40 && v <= 47)
					setColor(1, false, v - 40);
				else if (v >= 90 && v <= 97)
					setColor(0, false, v - 82);
				else if (v >= 100 && v <= 107)
					setColor(1, false, v - 92);
				break;
			}
		}
	}

	/*
	 * Parses "5;n" or "2;r;g;b" (the colon form may hold a colour space id before r:g:b) from index
	 * i. Returns { -1 none, 0 palette or 1 rgb, value, parameters used }.
	 */
	private static int[] extendedColor(String[] p, int i, boolean colon) {
		var kind = param(p, i, -1);
		if (kind == 5 && p.length > i + 1)
			return new int[] { 0, param(p, i + 1, 0) & 0xff, 2 };
		if (kind == 2) {
			// A colon form with five or more fields has a colour space slot: "38:2::10:20:30"
			// reads r, g, b from fields 3 to 5, while "38:2:10:20:30" reads them from 2 to 4.
			var o = colon && p.length - i >= 5 ? i + 2 : i + 1;
			if (p.length >= o + 3)
				return new int[] { 1, (param(p, o, 0) & 0xff) << 16 | (param(p, o + 1, 0) & 0xff) << 8
						| (param(p, o + 2, 0) & 0xff), o + 3 - i };
		}
		// An unknown kind uses every remaining parameter.
		return new int[] { -1, 0, Math.max(0, p.length - i) };
	}

	private void setColor(int target, boolean rgb, int value) {
		switch (target) {
		case 0:
			attr = attr & ~(Colors.COLOR_FG | Colors.RGB_FG) | (rgb ? Colors.RGB_FG : Colors.COLOR_FG);
			fg = value;
			break;
		case 1:
			attr = attr & ~(Colors.COLOR_BG | Colors.RGB_BG) | (rgb ? Colors.RGB_BG : Colors.COLOR_BG);
			bg = value;
			break;
		default:
			attr = attr & ~(Colors.COLOR_UL | Colors.RGB_UL) | (rgb ? Colors.RGB_UL : Colors.COLOR_UL);
			ul = value;
			break;
		}
	}

	private void windowOp(String[] p) {
		if (display == null)
			return;
		var wm = display.getWindowManager();
		if (wm == null)
			return;
		var op = param(p, 0, 0);
		switch (op) {
		case 1:
			wm.deiconify();
			break;
		case 2:
			wm.iconify();
			break;
		case 3:
			wm.move(param(p, 1, 0), param(p, 2, 0));
			break;
		case 4:
			// CSI 4 ; height ; width t, so the two values swap places for resize(width, height).
			wm.resize(param(p, 2, 0), param(p, 1, 0));
			break;
		case 5:
			wm.raise();
			break;
		case 6:
			wm.lower();
			break;
		case 7:
			wm.refresh();
			break;
		case 8:
			// A zero keeps the current rows or columns.
			wm.resizeText(param(p, 1, 0) == 0 ? rows : param(p, 1, 0), param(p, 2, 0) == 0 ? columns : param(p, 2, 0));
			break;
		case 9:
			var m = param(p, 1, 0);
			if (m == 0)
				wm.restore();
			else
				wm.maximize(m != 2, m != 3);
			break;
		case 10:
			var f = param(p, 1, 0);
			wm.setFullScreen(f == 2 ? !wm.isFullScreen() : f == 1);
			break;
		case 11:
			send(wm.isIconified() ? "\033[2t" : "\033[1t");
			break;
		case 13:
			report(3, wm.getWindowPosition(), false);
			break;
		case 14:
			report(4, wm.getWindowSize(), true);
			break;
		case 15:
			report(5, wm.getScreenSizePixel(), true);
			break;
		case 18:
			report(8, wm.getTextSize(), true);
			break;
		case 19:
			report(9, wm.getScreenSize(), true);
			break;
		case 20:
			send("\033]L" + wm.getWindowIcon() + "\033\\");
			break;
		case 21:
			send("\033]l" + wm.getWindowTitle() + "\033\\");
			break;
		default:
			// Values 24 and above set that many text rows at the current width.
			if (op >= 24)
				wm.resizeText(op, columns);
			break;
		}
	}

	private void report(int code, int[] v, boolean swap) {
		// With swap the second element is sent first, i.e. height then width.
		send("\033[" + code + ";" + v[swap ? 1 : 0] + ";" + v[swap ? 0 : 1] + "t");
	}

	private void osc(String s) {
		var idx = s.indexOf(';');
		// Without a ';' the whole string is the code and the text is empty.
		var code = idx == -1 ? s : s.substring(0, idx);
		var text = idx == -1 ? "" : s.substring(idx + 1);
		switch (code) {
		case "0":
			iconTitle = text;
			setWindowTitle(text);
			break;
		case "1":
			iconTitle = text;
			break;
		case "2":
			setWindowTitle(text);
			break;
		case "22":
			try {
				// The name is upper-cased with '-' turned to '_' and matched to a PointerShape
				// constant; an unknown name gives DEFAULT.
				pointerShapes.setShape(PointerShape.valueOf(text.toUpperCase(Locale.ROOT).replace('-', '_')));
			} catch (IllegalArgumentException iae) {
				pointerShapes.setShape(PointerShape.DEFAULT);
			}
			break;
		}
	}

	private void setWindowTitle(String title) {
		windowTitle = title;
		windowTitleChanged(title);
	}

	/* DECDLD soft fonts: Pfn;Pcn;Pe;Pcmw;Pw;Pt;Pcmh;Pcss { Dscs Sxbp1;Sxbp2;... */
	private void dcs(String s) {
		var i = 0;
		// The parameters are the run of digits and ';' before '{'; anything else, or no font
		// manager, ignores the string.
		while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == ';'))
			i++;
		if (i < s.length() && s.charAt(i) == '{' && display != null && display.getFontManager() != null) {
			var p = s.substring(0, i).split(";", -1);
			var params = new int[p.length];
			for (var j = 0; j < p.length; j++)
				params[j] = param(p, j, 0);
			display.getFontManager().loadSoftFont(params, s.substring(i + 1));
		}
	}

	/* The image protocol: G followed by control keys and a payload */
	private void apc(String s) {
		if (!s.startsWith("G") || display == null || display.getImageSupport() == null)
			return;
		var cw = display.getCharacterWidth();
		var ch = display.getCharacterHeight();
		var base = data == main ? scrollback.getLimit() : 0;
		// The cursor goes in as a buffer row so placements stay with their lines as the scrollback
		// grows; send lets the handler reply to the host.
		var p = display.getImageSupport().process(s.substring(1), placements, base + cursorY, cursorX, cw, ch,
				this::send);
		if (p != null && p.moveCursor()) {
			// When the placement moves the cursor, it goes down one line per extra row spanned and
			// right past its columns.
			for (var i = 1; i < p.spanRows(cw, ch); i++)
				lineFeed();
			cursorX = Math.min(columns - 1, cursorX + p.spanColumns(cw, ch));
		}
		fullUpdate = true;
	}

	/* A character set, or a soft font loaded for the designation */
	private void designate(int g, String dscs) {
		var fm = display == null ? null : display.getFontManager();
		// A designation with no matching soft font clears the slot, so print falls back to the
		// charset.
		softFonts[g] = fm == null ? null : fm.getSoftFont(dscs);
		charsets[g] = dscs.length() == 1 ? dscs.charAt(0) : 'B';
	}

	private void lineAttributes(int c) {
		switch (c) {
		case '3':
			line(cursorY).setLineAttributes((byte) 1);
			break;
		case '4':
			line(cursorY).setLineAttributes((byte) 2);
			break;
		case '5':
			line(cursorY).setLineAttributes((byte) 0);
			break;
		case '6':
			line(cursorY).setLineAttributes((byte) 4);
			break;
		case '8':
			// ESC # 8 fills every screen cell with 'E' and clears line attributes.
			for (var y = 0; y < rows; y++) {
				var l = line(y);
				l.clear();
				for (var x = 0; x < columns; x++)
					l.setCharacter(x, 'E');
			}
			fullUpdate = true;
			return;
		}
		mark(cursorY);
	}

	/*
	 * Screen operations
	 */

	private void print(int c) {
		var g = charsets[gl];
		// A soft font maps only 7 bit characters and takes precedence over the charset mapping.
		if (softFonts[gl] != null && c < 0x80)
			c = softFonts[gl].codepoint(c);
		else if (g == '0' && c >= 0x5f && c <= 0x7e)
			c = DEC_GRAPHICS.charAt(c - 0x5f);
		else if (g == 'A' && c == '#')
			c = 0xa3;
		var w = WCWidth.mk_wcwidth(c);
		// Zero width and control code points are dropped, not combined with the previous cell.
		if (w <= 0)
			return;
		// Wraps when pending or when a wide character cannot fit in the last column; without
		// autowrap a wide character is pulled back to the last two columns.
		if (wrapPending || (w == 2 && cursorX == columns - 1)) {
			if (modes.isAutoWrap()) {
				cursorX = 0;
				lineFeed();
			} else if (w == 2)
				cursorX = Math.max(0, columns - 2);
			wrapPending = false;
		}
		var l = line(cursorY);
		if (modes.isInsert())
			l.insertSpaces(cursorX, w);
		// Writing over the right half of a wide character blanks its left half.
		if (l.getCodepoint(cursorX) == 0 && cursorX > 0)
			l.setCharacter(cursorX - 1, ' ');
		setCell(l, cursorX, c);
		// The right half of a wide character is stored as code point 0 with the same attributes.
		if (w == 2 && cursorX + 1 < columns)
			setCell(l, cursorX + 1, 0);
		// A stale right half just after the new character becomes a space.
		if (cursorX + w < columns && l.getCodepoint(cursorX + w) == 0)
			l.setCharacter(cursorX + w, ' ');
		if ((attr & Colors.BLINK) != 0)
			blinkSeen = true;
		mark(cursorY);
		lastChar = c;
		if (recording != null && recordPrintableOnly)
			recordText(Character.toString(c));
		cursorX += w;
		// Example: 80 columns, printing at column 79 gives 80, so the cursor stays on 79 with a
		// wrap pending.
		if (cursorX >= columns) {
			cursorX = columns - 1;
			wrapPending = modes.isAutoWrap();
		}
	}

	private void setCell(LineData l, int x, int c) {
		l.setCharacter(x, c);
		l.setAttributes(x, attr);
		l.setRGBForeground(x, fg);
		l.setRGBBackground(x, bg);
		l.setRGBUnderline(x, ul);
	}

	private void erase(LineData l, int from, int count, boolean whole) {
		if (whole)
			l.clear();
		else
			l.clear(from, count);
		// With a background colour set, erased cells keep that colour and its flag, but only
		// across from to from + count.
		var bce = attr & (Colors.COLOR_BG | Colors.RGB_BG);
		if (bce != 0) {
			for (var x = from; x < from + count; x++) {
				l.setAttributes(x, bce);
				l.setRGBBackground(x, bg);
			}
		}
	}

	private void eraseInDisplay(int mode) {
		switch (mode) {
		case 0:
			eraseInLine(0);
			for (var y = cursorY + 1; y < rows; y++)
				erase(line(y), 0, columns, true);
			break;
		case 1:
			eraseInLine(1);
			for (var y = 0; y < cursorY; y++)
				erase(line(y), 0, columns, true);
			break;
		case 2:
			for (var y = 0; y < rows; y++)
				erase(line(y), 0, columns, true);
			break;
		case 3:
			// ED 3 clears the scrollback only on main and shifts image placements up by the lines
			// removed.
			if (data == main) {
				var n = scrollback.getLimit();
				scrollback.delete();
				placements.scroll(n);
				windowBase = 0;
				windowBaseDirty = true;
			}
			break;
		}
		fullUpdate = true;
	}

	private void eraseInLine(int mode) {
		var x = Math.min(cursorX, columns - 1);
		var l = line(cursorY);
		switch (mode) {
		case 0:
			erase(l, x, columns - x, false);
			break;
		case 1:
			erase(l, 0, x + 1, false);
			break;
		case 2:
			erase(l, 0, columns, false);
			break;
		}
		mark(cursorY);
	}

	private void lineFeed() {
		wrapPending = false;
		// Only the bottom margin scrolls; below the region the cursor moves down to the last row.
		if (cursorY == bottom)
			scrollUp(top, bottom, 1, true);
		else if (cursorY < rows - 1)
			cursorY++;
	}

	private void reverseIndex() {
		wrapPending = false;
		if (cursorY == top)
			scrollDown(top, bottom, 1);
		else if (cursorY > 0)
			cursorY--;
	}

	/* Moves the lines of a region up; at the top of the main screen they go into the scrollback */
	private void scrollUp(int t, int b, int n, boolean save) {
		n = Math.min(n, b - t + 1);
		// Example: a full 1000 line scrollback and n 1 keeps the limit at 1000, so dropped is 1
		// and placements and selection move up a row; with 10 lines stored the limit becomes 11
		// and dropped is 0.
		if (save && t == 0 && b == rows - 1 && data == main) {
			var following = windowBase >= maxWindowBase();
			var before = scrollback.getLimit();
			main.insertUp(before + rows - 1, n);
			var dropped = before + (scrollback.getSize() > 0 ? n : 0) - scrollback.getLimit();
			if (dropped > 0) {
				placements.scroll(dropped);
				if (anchor != null) {
					anchor = new Cell(anchor.x(), anchor.y() - dropped);
					point = new Cell(point.x(), point.y() - dropped);
				}
			}
			// A view at the bottom follows it; otherwise it stays on the same lines.
			windowBase = following ? maxWindowBase() : Math.max(0, windowBase - dropped);
			windowBaseDirty = true;
			// The new bottom rows are erased through erase so they take the current background.
			for (var y = rows - n; y < rows; y++)
				erase(line(y), 0, columns, true);
		} else {
			// Other regions shift by copying within the screen and save nothing.
			for (var y = t; y <= b - n; y++)
				line(y).copyFrom(line(y + n));
			for (var y = b - n + 1; y <= b; y++)
				erase(line(y), 0, columns, true);
		}
		fullUpdate = true;
	}

	private void scrollDown(int t, int b, int n) {
		n = Math.min(n, b - t + 1);
		// Copies from the bottom up so no row is overwritten before it is read.
		for (var y = b; y >= t + n; y--)
			line(y).copyFrom(line(y - n));
		for (var y = t; y < t + n; y++)
			erase(line(y), 0, columns, true);
		fullUpdate = true;
	}

	private void switchScreen(boolean alt, boolean clear) {
		if (alt == (data == alternate))
			return;
		data = alt ? alternate : main;
		modes.setAlternateScreen(alt);
		if (alt && clear) {
			for (var y = 0; y < rows; y++)
				erase(alternate.get(y), 0, columns, true);
		}
		windowBase = maxWindowBase();
		windowBaseDirty = majorChange = fullUpdate = true;
		// The selection is dropped because its rows point into the other buffer.
		anchor = point = null;
	}

	private void moveTo(int x, int y) {
		var o = modes.isOrigin();
		cursorX = Math.max(0, Math.min(x, columns - 1));
		// In origin mode y counts from the region top and stays within the region.
		cursorY = Math.max(o ? top : 0, Math.min(y + (o ? top : 0), o ? bottom : rows - 1));
		wrapPending = false;
	}

	private void tab(int n) {
		// Example with stops every 8: from column 3 one tab goes to 8; with no stop ahead the
		// cursor goes to the last column.
		for (var i = 0; i < n && cursorX < columns - 1; i++) {
			do
				cursorX++;
			while (cursorX < columns - 1 && !tabs[cursorX]);
		}
		if (recording != null && recordPrintableOnly)
			recordText("\t");
	}

	private int[] saveCursor() {
		// Layout read by restoreCursor: 0 and 1 cursor, 2 to 5 rendition, 6 gl, 7 to 10 charsets,
		// 11 origin, 12 pending wrap.
		return new int[] { cursorX, cursorY, attr, fg, bg, ul, gl, charsets[0], charsets[1], charsets[2], charsets[3],
				modes.isOrigin() ? 1 : 0, wrapPending ? 1 : 0 };
	}

	private void restoreCursor(int[] s) {
		if (s == null) {
			moveTo(0, 0);
			return;
		}
		// Clamped to the current size in case the screen shrank since saving.
		cursorX = Math.min(s[0], columns - 1);
		cursorY = Math.min(s[1], rows - 1);
		attr = s[2];
		fg = s[3];
		bg = s[4];
		ul = s[5];
		gl = s[6];
		for (var i = 0; i < 4; i++)
			charsets[i] = s[7 + i];
		modes.setOrigin(s[11] == 1);
		wrapPending = s[12] == 1;
	}

	private void softReset() {
		modes.setInsert(false);
		modes.setOrigin(false);
		modes.setAutoWrap(true);
		modes.setCursorVisible(true);
		modes.setApplicationCursorKeys(false);
		modes.setApplicationKeypad(false);
		top = 0;
		bottom = rows - 1;
		attr = fg = bg = ul = 0;
		gl = 0;
		Arrays.fill(charsets, 'B');
		escIntermediates.setLength(0);
		Arrays.fill(softFonts, null);
		// A soft reset also forgets the saved cursor.
		saved = null;
	}

	private void resetState() {
		modes.reset();
		softReset();
		cursorX = cursorY = 0;
		wrapPending = false;
		lastChar = -1;
		state = GROUND;
		mouseButton = -1;
		// A new decoder also drops any leftover bytes.
		resetDecoder();
		resetTabs();
	}

	/**
	 * Start decoding bytes from the host afresh in the current character set.
	 */
	protected void resetDecoder() {
		decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		leftover = new byte[0];
	}

	private void resetTabs() {
		tabs = new boolean[columns];
		for (var i = 8; i < columns; i += 8)
			tabs[i] = true;
	}

	private void resizeBuffers() {
		// The maximum width only grows, so cells hidden by narrowing come back when it widens.
		if (columns > main.getMaximumWidth())
			main.setMaximumWidth(columns);
		main.setWidth(columns);
		if (columns > alternate.getMaximumWidth())
			alternate.setMaximumWidth(columns);
		alternate.setWidth(columns);
		// Going through main lets surplus screen rows move into the scrollback.
		if (screen.getSize() != rows)
			main.setSize(rows);
		screen.get(rows - 1);
		alternate.get(rows - 1);
		top = 0;
		bottom = rows - 1;
	}

	private LineData line(int y) {
		// Screen rows only; on main this never reaches a scrollback line.
		return data == main ? screen.get(y) : alternate.get(y);
	}

	private int maxWindowBase() {
		return data == main ? scrollback.getLimit() : 0;
	}

	private void mark(int y) {
		updates.add(y);
	}

	private boolean isWordChar(int cp) {
		return Character.isLetterOrDigit(cp) || WORD_CHARS.indexOf(cp) != -1;
	}

	/* The selection as begin and end (exclusive x), ordered */
	private Cell[] selection() {
		if (anchor == null)
			return new Cell[] { new Cell(0, 0), new Cell(0, 0) };
		if (verticalSelection)
			return new Cell[] { new Cell(Math.min(anchor.x(), point.x()), Math.min(anchor.y(), point.y())),
					new Cell(Math.max(anchor.x(), point.x()), Math.max(anchor.y(), point.y())) };
		// Begin is the cell earlier in reading order: the lower row, or the same row with the
		// smaller x.
		var before = anchor.y() < point.y() || (anchor.y() == point.y() && anchor.x() <= point.x());
		return before ? new Cell[] { anchor, point } : new Cell[] { point, anchor };
	}

	private void selectionChanged() {
		fullUpdate = true;
		var sel = selection();
		var e = event(false);
		for (var l : viewportListeners)
			l.selectionChanged(sel[0], sel[1], point, e);
	}

	private String typed(String chars, int mods) {
		if (chars == null || chars.isEmpty())
			return null;
		// Alt without Control sends ESC before a single ASCII character.
		if ((mods & 2) != 0 && (mods & 4) == 0 && chars.length() == 1 && chars.charAt(0) < 0x80)
			return "\033" + chars;
		return chars;
	}

	private String key(VDUKeyEvent key, String chars, int mods) {
		// xterm modifier value: 1 plus shift 1, alt 2, control 4 and meta 8; example
		// Control+Shift+Up gives 6 and "ESC [1;6A".
		var m = 1 + ((mods & 1) != 0 ? 1 : 0) + ((mods & 2) != 0 ? 2 : 0) + ((mods & 4) != 0 ? 4 : 0)
				+ ((mods & 32) != 0 ? 8 : 0);
		var app = modes.isApplicationCursorKeys();
		var kp = modes.isApplicationKeypad();
		switch (key) {
		case ENTER:
			return enter();
		case NUMPAD_ENTER:
			return kp ? "\033OM" : enter();
		case BACK_SPACE:
			// Backspace sends DEL, or BS with Control; Alt puts ESC first.
			return ((mods & 2) != 0 ? "\033" : "") + ((mods & 4) != 0 ? "\b" : "\177");
		case TAB:
			return (mods & 1) != 0 ? "\033[Z" : "\t";
		case ESCAPE:
			return "\033";
		case UP:
			return cursor('A', m, app);
		case DOWN:
			return cursor('B', m, app);
		case RIGHT:
			return cursor('C', m, app);
		case LEFT:
			return cursor('D', m, app);
		case HOME:
			return cursor('H', m, app);
		case END:
			return cursor('F', m, app);
		case INSERT:
			return tilde(2, m);
		case DELETE:
			return tilde(3, m);
		case PAGE_UP:
			return tilde(5, m);
		case PAGE_DOWN:
			return tilde(6, m);
		case F1:
		case F2:
		case F3:
		case F4:
			// F1 to F4 send SS3 P to S, or CSI 1;m with modifiers, and rely on F1 to F4 being
			// consecutive constants.
			var f = (char) ('P' + key.ordinal() - VDUKeyEvent.F1.ordinal());
			return m == 1 ? "\033O" + f : "\033[1;" + m + f;
		case F5:
		case F6:
		case F7:
		case F8:
		case F9:
		case F10:
		case F11:
		case F12:
			// F5 to F12 use tilde codes 15 to 24, skipping 16 and 22.
			return tilde(new int[] { 15, 17, 18, 19, 20, 21, 23, 24 }[key.ordinal() - VDUKeyEvent.F5.ordinal()], m);
		case NUM_LOCK:
		case CAPS_LOCK:
			return null;
		default:
			/* The keypad */
			if (kp) {
				// The ten constants from NUMPAD_0 map to 'p' upward and the next five to j, k, m,
				// n, o in order.
				var i = key.ordinal() - VDUKeyEvent.NUMPAD_0.ordinal();
				return "\033O" + (i < 10 ? (char) ('p' + i) : "jkmno".charAt(i - 10));
			}
			return typed(chars, mods);
		}
	}

	private String enter() {
		switch (inputEOL) {
		case EOL_CR_LF:
			return "\r\n";
		case EOL_LF:
			return "\n";
		case EOL_CR:
			return "\r";
		default:
			// With no EOL set, Enter follows newline mode.
			return modes.isLineFeedNewLine() ? "\r\n" : "\r";
		}
	}

	private static String cursor(char c, int m, boolean app) {
		// Modifiers force the CSI form even with application cursor keys.
		return m > 1 ? "\033[1;" + m + c : (app ? "\033O" : "\033[") + c;
	}

	private static String tilde(int n, int m) {
		return "\033[" + n + (m > 1 ? ";" + m : "") + "~";
	}

	private void mouseReport(int button, int column, int row, int modifiers, boolean press) {
		// Mode 9 reports no modifier bits.
		if (modes.getMouseReport() != 9)
			button |= ((modifiers & 1) != 0 ? 4 : 0) | ((modifiers & 2) != 0 ? 8 : 0) | ((modifiers & 4) != 0 ? 16 : 0);
		if (modes.isSgrMouse())
			send("\033[<" + button + ";" + (column + 1) + ";" + (row + 1) + (press ? "M" : "m"));
		else
			input.put(new byte[] { 27, '[', 'M', (byte) (32 + button), (byte) Math.min(255, 33 + column), (byte) Math.min(255, 33 + row) });
	}

	private void record(byte[] buf, int off, int len) {
		// Raw mode records host bytes as they arrive; printable mode records text from print, tab
		// and line feeds instead.
		if (recording != null && !recordPrintableOnly)
			recordBuffer.write(buf, off, len == -1 ? buf.length : len);
	}

	private void recordText(String text) {
		if (recording != null && recordPrintableOnly)
			recordBuffer.writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	private void flushRecording() {
		if (recording != null && recordBuffer.size() > 0) {
			try {
				recordBuffer.writeTo(recording);
				recording.flush();
			} catch (IOException ioe) {
				LOG.warn("Failed to record.", ioe);
				// A write failure stops recording.
				recording = null;
			}
			recordBuffer.reset();
		}
	}

	private void afterWrite(int oldCursorY) {
		mark(oldCursorY);
		mark(cursorY);
		flushRecording();
		fireChanged();
	}

	private ViewportEvent event(boolean major) {
		return new ViewportEvent(() -> viewportCopy(), major);
	}

	/**
	 * Tell the listeners what changed since the last time.
	 */
	protected void fireChanged() {
		// The window base event goes out before the content event.
		if (windowBaseDirty) {
			windowBaseDirty = false;
			var e = event(false);
			for (var l : viewportListeners)
				l.windowBaseChanged(windowBase, e);
		}
		if (fullUpdate || !updates.isEmpty()) {
			var e = event(majorChange);
			// majorChange is cleared once reported, and updates stay until a copy is taken.
			majorChange = false;
			for (var l : viewportListeners)
				l.characterBufferChanged(e);
		}
	}

	private void blink() {
		synchronized (this) {
			blinkOn = !blinkOn;
			// The cursor row is repainted only when the cursor blinks and is visible.
			if (modes.isCursorBlink() && modes.isCursorVisible())
				mark(cursorY);
			if (blinkSeen)
				fullUpdate = true;
			fireChanged();
		}
	}

	private static synchronized Timer blinker() {
		if (blinker == null)
			blinker = new Timer("Blinker", true);
		return blinker;
	}

	/* Bytes for the host; reads block until there are some */
	private final static class InputPipe extends InputStream {
		private byte[] buf = new byte[256];
		private int pos, end;

		synchronized void put(byte[] b) {
			// Unread bytes move to the front before growing; example: 256 bytes, pos 200, end 250,
			// putting 100 compacts to 50 and fits without growing.
			if (end + b.length > buf.length) {
				System.arraycopy(buf, pos, buf, 0, end - pos);
				end -= pos;
				pos = 0;
				if (end + b.length > buf.length)
					buf = Arrays.copyOf(buf, Math.max(buf.length * 2, end + b.length));
			}
			System.arraycopy(b, 0, buf, end, b.length);
			end += b.length;
			notifyAll();
		}

		@Override
		public int read() throws IOException {
			var b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			try {
				// Blocks until put adds bytes, and interruption becomes an InterruptedIOException.
				while (pos == end)
					wait();
			} catch (InterruptedException ie) {
				throw new InterruptedIOException();
			}
			// Returns what is there, up to len, without waiting to fill the array.
			var n = Math.min(len, end - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public synchronized int available() {
			return end - pos;
		}
	}
}
