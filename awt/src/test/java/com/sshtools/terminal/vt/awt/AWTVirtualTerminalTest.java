/*
 * Builds the AWT terminal window with a scroll bar and status labels, connects it to a native
 * shell, and checks typing, painting, scrolling, status text, pointer shape, window state and
 * title from outside. Each test runs with a fresh frame built on the AWT event thread, while the
 * transport connects on the test thread. Helpers type keys as real key event triples, read the
 * screen text under the buffer lock, paint the panel into an image to check pixels, and poll
 * conditions for about ten seconds.
 */
package com.sshtools.terminal.vt.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.URIHandlerAdapter;
import com.sshtools.ui.awt.BevelPanel;
import com.sshtools.virtualsession.status.awt.AWTStatusConnectionMonitor;
import com.sshtools.virtualsession.ui.awt.AWTVirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.event.AdjustmentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The AWT session as the example program builds it, joined to a native shell.
 */
public class AWTVirtualTerminalTest {

	private Frame frame;
	private AWTVirtualTerminal vt;
	private AWTScrollBar scrollBar;
	private AWTStatusConnectionMonitor connection;
	private AWTStatusScreenSizeMonitor size;

	@BeforeEach
	void open() throws Exception {
		// Skipped, not failed, where no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "Needs a display");
		// Registers the handler for the native scheme used by the profile below.
		ConnectionManager.getInstance().registerSchemeHandler(new NativeSchemeHandler());
		// AWT components are made and shown on the event thread; an exception there is rethrown so
		// setup fails.
		EventQueue.invokeAndWait(() -> {
			try {
				var manager = new AWTVirtualSessionManager();
				vt = new AWTVirtualTerminal();
				vt.addVirtualTerminalComponent(scrollBar = new AWTScrollBar(), BorderLayout.EAST, 0);
				connection = new AWTStatusConnectionMonitor(BevelPanel.THIN_LOWERED, vt);
				size = new AWTStatusScreenSizeMonitor(BevelPanel.THIN_LOWERED, manager);
				manager.addVirtualSession(vt);
				frame = new Frame();
				frame.add(manager);
				frame.pack();
				frame.setVisible(true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		var profile = new ResourceProfile(new URI("native:"));
		var transport = (TerminalProtocolTranport) profile.createProfileTransport();
		transport.init(vt.getEmulation());
		// The transport is initialised with the emulation before it connects, and the input line
		// ending is set from it before the session starts.
		assertTrue(transport.connect(profile, null));
		vt.getEmulation().setInputEOL(transport.getDefaultEOL());
		vt.connect(transport);
	}

	@AfterEach
	void close() throws Exception {
		// A test that already ended the shell leaves the session disconnected, so disconnect is
		// only called when still connected.
		if (vt != null && vt.isConnected())
			vt.disconnect(true, null);
		if (frame != null)
			EventQueue.invokeAndWait(frame::dispose);
	}

	@Test
	void typedKeysReachTheShellAndItsOutputIsPainted() throws Exception {
		// The shell works out the sum, so seeing 42X shows the typed keys arrived and the output
		// came back.
		type("echo $((6*7))X\n");
		waitFor(() -> screen().contains("42X"));

		/* The row holding the answer is painted in more than the background colour */
		Component panel = (Component) vt.getDisplay();
		// lastIndexOf gives the buffer line and subtracting the window base turns it into a row on
		// screen.
		int row = screen().lines().toList().lastIndexOf("42X") - vt.getEmulation().getPage().windowBase();
		waitFor(() -> painted(panel, row));

		/* The shell ending ends the session */
		type("exit\n");
		waitFor(() -> !vt.isConnected());
		waitFor(() -> text(connection).equals("Disconnected"));
	}

	@Test
	void statusElementsFollowTheSession() throws Exception {
		assertEquals("Connected", text(connection));
		assertEquals("80x24", text(size));
		vt.getEmulation().setScreenSize(100, 30, true);
		waitFor(() -> text(size).equals("100x30"));
	}

	@Test
	void scrollBarFollowsAndMovesTheWindow() throws Exception {
		type("seq 1 100\n");
		waitFor(() -> screen().contains("\n100\n"));
		waitFor(() -> {
			int base = vt.getEmulation().getPage().windowBase();
			// The bar is expected to sit at the window base with a range of base plus 24 rows, for
			// a 24 row screen scrolled to the end.
			return base > 0 && scrollBar.getValue() == base && scrollBar.getMaximum() == base + 24
					&& scrollBar.getVisibleAmount() == 24;
		});

		/* Dragging the bar to the top shows the oldest lines */
		EventQueue.invokeAndWait(() -> scrollBar.dispatchEvent(
				new AdjustmentEvent(scrollBar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 0)));
		assertEquals(0, vt.getEmulation().getPage().windowBase());
	}

	@Test
	void linkFinderWorksAfterThePointerLeaves() throws Exception {
		type("echo see http://example.com/page now\n");
		waitFor(() -> screen().contains("\nsee http://example.com/page now\n"));
		Component panel = (Component) vt.getDisplay();
		int row = screen().lines().toList().lastIndexOf("see http://example.com/page now") - vt.getEmulation().getPage().windowBase();
		// Column 6 lands inside the link text, which begins at column 4, and one pixel below the
		// top of its row.
		int x = 6 * vt.getDisplay().getCharacterWidth(), y = row * vt.getDisplay().getCharacterHeight() + 1;
		var finder = new AWTURIFinder((AWTTerminalPanel) panel, new URIHandlerAdapter());
		EventQueue.invokeAndWait(() -> {
			// The pointer first leaves the panel, then moves back over the link; the hand cursor
			// must still appear.
			finder.mouseExited(new MouseEvent(panel, MouseEvent.MOUSE_EXITED, 0, 0, -1, -1, 0, false));
			finder.mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		});
		assertEquals(Cursor.HAND_CURSOR, panel.getCursor().getType());
	}

	@Test
	void windowManagerSwitchesFullScreenAndMaximizes() throws Exception {
		var wm = vt.getDisplay().getWindowManager();
		var device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		EventQueue.invokeAndWait(() -> wm.setFullScreen(true));
		// Full screen makes the frame undecorated and the device's full screen window; leaving it
		// must undo both.
		assertTrue(frame.isUndecorated() && device.getFullScreenWindow() == frame);
		EventQueue.invokeAndWait(() -> wm.setFullScreen(false));
		assertTrue(!frame.isUndecorated() && frame.isVisible() && device.getFullScreenWindow() == null);

		/* Xvfb has no window manager to maximize, so this frame records the state asked for */
		int[] state = { -1 };
		EventQueue.invokeAndWait(() -> {
			// Adding the panel to this frame takes it out of the main frame, as an AWT component
			// has one parent; the assertions expect maximize and restore to reach this frame's
			// setExtendedState.
			new Frame() {
				@Override
				public void setExtendedState(int s) {
					state[0] = s;
				}
			}.add((Component) vt.getDisplay());
			wm.maximize(true, true);
		});
		assertEquals(Frame.MAXIMIZED_BOTH, state[0]);
		EventQueue.invokeAndWait(wm::restore);
		assertEquals(Frame.NORMAL, state[0]);
	}

	@Test
	void oscTitleReachesTheFrame() throws Exception {
		type("printf '\\e]0;my-title\\a'\n");
		waitFor(() -> frame.getTitle().equals("my-title"));
	}

	@Test
	void underlineShowsOnReverseVideo() throws Exception {
		// A single space is printed underlined and in reverse video, then the attributes are reset
		// before UL.
		type("printf '\\e[4;7m \\e[0mUL\\n'\n");
		waitFor(() -> screen().contains("\n UL\n"));
		Component panel = (Component) vt.getDisplay();
		int ch = vt.getDisplay().getCharacterHeight();
		int top = (screen().lines().toList().lastIndexOf(" UL") - vt.getEmulation().getPage().windowBase()) * ch;
		waitFor(() -> {
			var img = paint(panel);
			// The cell's top pixel shows the swapped background, while its bottom pixel row shows
			// the underline in the swapped foreground, so the two must differ.
			return img.getRGB(1, top) != img.getRGB(1, top + ch - 1);
		});
	}

	private void type(String text) throws Exception {
		Component c = (Component) vt.getDisplay();
		EventQueue.invokeAndWait(() -> {
			for (char ch : text.toCharArray()) {
				// Enter is sent as VK_ENTER so the panel maps it on key press; other characters
				// use their extended key code.
				int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
				// Each character goes as pressed, typed and released events, the order real typing
				// produces.
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, code, ch));
			}
		});
	}

	private boolean painted(Component panel, int row) {
		int ch = vt.getDisplay().getCharacterHeight(), cw = vt.getDisplay().getCharacterWidth();
		var img = paint(panel);
		var colours = new HashSet<Integer>();
		// Looks at the first three cells of the row; more than one distinct colour means glyphs
		// were drawn over the background.
		for (int y = row * ch; y < (row + 1) * ch; y++)
			for (int x = 0; x < 3 * cw; x++)
				colours.add(img.getRGB(x, y));
		return colours.size() > 1;
	}

	private BufferedImage paint(Component panel) {
		var img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			// Painting happens on the event thread, as it would for a real repaint.
			EventQueue.invokeAndWait(() -> panel.paint(img.getGraphics()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return img;
	}

	private String screen() {
		var e = vt.getEmulation();
		// Read under the buffer lock so the shell output cannot change the lines while they are
		// copied.
		synchronized (e.getBufferLock()) {
			var data = e.getPage().data();
			var b = new StringBuilder();
			for (int i = 0; i < data.getLimit(); i++)
				b.append(data.get(i).asString().stripTrailing()).append('\n');
			return b.toString();
		}
	}

	static String text(Container statusLabel) {
		// A status label holds its text in its first child, a Label.
		return ((Label) statusLabel.getComponent(0)).getText().trim();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, then asserts once more so a condition still false fails
		// with a timeout message.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "Timed out");
	}
}
