package com.sshtools.terminal.vt.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.virtualsession.ui.swt.SWTVirtualSessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * A session in a tab, joined to a native shell: keys typed into the panel reach the shell, its
 * output reaches the screen, and closing the tab ends the session. A window report asked for in
 * the output is answered while the window paints.
 */
class SWTVirtualTerminalTest {

	@Test
	void tabSessionRunsNativeShell() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		var display = new Display();
		try {
			var shell = new Shell(display);
			shell.setLayout(new FillLayout());
			var mgr = new SWTVirtualSessionManager(shell, SWT.BORDER);
			var vt = new SWTVirtualTerminal(mgr);
			shell.setSize(640, 480);
			shell.open();

			ConnectionManager.getInstance().registerSchemeHandler(new NativeSchemeHandler());
			var profile = new ResourceProfile(new URI("native:"));
			var transport = (TerminalProtocolTranport) profile.createProfileTransport();
			transport.init(vt.getEmulation());
			assertTrue(transport.connect(profile, null));
			vt.connect(transport);
			assertTrue(vt.isConnected());

			// Keys go to the canvas inside the panel's container.
			var canvas = ((Composite) vt.getDisplay().getControl()).getChildren()[0];
			for (char c : "echo hi$((40+2))\r".toCharArray()) {
				for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
					var e = new Event();
					e.character = c;
					e.keyCode = c;
					canvas.notifyListeners(type, e);
				}
			}
			waitFor(display, () -> screen(vt).contains("hi42"));

			// Click the close button of the tab, as the user does.
			CTabItem item = mgr.getTabs().getItem(0);
			var f = CTabItem.class.getDeclaredField("closeRect");
			f.setAccessible(true);
			var r = (Rectangle) f.get(item);
			for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
				var e = new Event();
				e.x = r.x + r.width / 2;
				e.y = r.y + r.height / 2;
				e.button = type == SWT.MouseMove ? 0 : 1;
				mgr.getTabs().notifyListeners(type, e);
			}
			waitFor(display, () -> item.isDisposed() && !transport.isConnected());
			assertFalse(vt.isConnected());
			assertTrue(mgr.getVirtualSessions().isEmpty());
		} finally {
			display.dispose();
		}
	}

	@Test
	void selectionPaintsAtOnce() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		var display = new Display();
		try {
			var vt = open(display);
			var panel = (SWTTerminalPanel) vt.getDisplay();
			// A cell of the first row, right of its text; the cursor stays away from that row.
			IntSupplier pixel = () -> pixel(panel, 20 * panel.getCharacterWidth() + 1, panel.getCharacterHeight() / 2);
			vt.getEmulation().writeString("some text\r\n\n");
			waitFor(display, () -> pixel.getAsInt() != -1);
			var unselected = pixel.getAsInt();
			vt.getEmulation().selectLine(0);
			waitFor(display, () -> pixel.getAsInt() != unselected);
			vt.getEmulation().clearSelection();
			waitFor(display, () -> pixel.getAsInt() == unselected);
		} finally {
			display.dispose();
		}
	}

	@Test
	void boldInverseAndAstralCellsPaint() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		var display = new Display();
		try {
			var vt = open(display);
			var panel = (SWTTerminalPanel) vt.getDisplay();
			vt.getEmulation().getColors().setBold(new VDUColor(255, 0, 0));
			vt.getEmulation().getColors().setInvert(new VDUColor(0, 0, 255));
			// A character outside the basic plane takes one column, like the x that starts row 2.
			vt.getEmulation().writeString("\u001b[1mMM\u001b[0m \u001b[7mI\u001b[0m\r\n\ud835\udc00ab\r\nxab\r\n");
			waitFor(display, () -> !cell(panel, 2, 2).equals(cell(panel, 2, 3)));
			assertTrue(cell(panel, 0, 0).contains(new RGB(255, 0, 0)), "bold colour");
			assertTrue(cell(panel, 3, 0).contains(new RGB(0, 0, 255)), "invert colour");
			assertTrue(cell(panel, 2, 2).equals(cell(panel, 2, 1)), "column after the astral character");
		} finally {
			display.dispose();
		}
	}

	@Test
	void autoScrollEndsOnReleaseAndClose() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		var display = new Display();
		try {
			var vt = open(display);
			var panel = (SWTTerminalPanel) vt.getDisplay();
			vt.getEmulation().writeString("line\r\n".repeat(250));
			waitFor(display, () -> field(panel, "bufferImage") != null);
			// A drag just above the top edge scrolls back a line a second until the button is
			// released.
			var canvas = ((Composite) panel.getControl()).getChildren()[0];
			mouse(canvas, SWT.MouseDown, 10);
			mouse(canvas, SWT.MouseMove, -1);
			var timer = (Thread) field(panel, "scrollTimer");
			mouse(canvas, SWT.MouseUp, -1);
			timer.join(2000);
			assertFalse(timer.isAlive(), "scrolls after release");
			// Closing the window while a drag scrolls ends the timer and frees the off-screen image.
			mouse(canvas, SWT.MouseDown, 10);
			mouse(canvas, SWT.MouseMove, -1);
			var image = (Image) field(panel, "bufferImage");
			timer = (Thread) field(panel, "scrollTimer");
			panel.getControl().getShell().dispose();
			assertTrue(image.isDisposed());
			timer.join(2000);
			assertFalse(timer.isAlive(), "scrolls after close");
		} finally {
			display.dispose();
		}
	}

	@Test
	@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
	void windowReportWhilePainting() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		var display = new Display();
		try {
			var vt = open(display);
			((SWTTerminalPanel) vt.getDisplay()).getControl().getShell().setText("Reports");
			// The shell's output arrives on its own thread, which holds the emulation while it asks
			// the window for its title.
			var writer = new Thread(() -> vt.getEmulation().writeString("1\r\n2\r\n\033[21t"));
			writer.setDaemon(true);
			writer.start();
			while (writer.getState() != Thread.State.WAITING)
				Thread.sleep(10);
			// Meanwhile the UI thread paints, which reads the emulation's page.
			screen(vt);
			waitFor(display, () -> !writer.isAlive());
			var in = vt.getEmulation().getTerminalInputStream();
			assertEquals("\033]lReports\033\\", new String(in.readNBytes(in.available()), "UTF-8"));
		} finally {
			display.dispose();
		}
	}

	/* A session in a shown window */
	private static SWTVirtualTerminal open(Display display) throws Exception {
		var shell = new Shell(display);
		shell.setLayout(new FillLayout());
		var vt = new SWTVirtualTerminal(new SWTVirtualSessionManager(shell, SWT.BORDER));
		shell.setSize(640, 480);
		shell.open();
		return vt;
	}

	private static void mouse(Control canvas, int type, int y) {
		var e = new Event();
		e.x = 10;
		e.y = y;
		e.button = type == SWT.MouseMove ? 0 : 1;
		canvas.notifyListeners(type, e);
	}

	/* The colours of a cell in the panel's off-screen image, row by row */
	private static List<RGB> cell(SWTTerminalPanel panel, int col, int row) {
		var image = (Image) field(panel, "bufferImage");
		var colours = new ArrayList<RGB>();
		if (image != null) {
			var data = image.getImageData();
			int w = panel.getCharacterWidth(), h = panel.getCharacterHeight();
			for (int y = row * h; y < (row + 1) * h; y++)
				for (int x = col * w; x < (col + 1) * w; x++)
					colours.add(data.palette.getRGB(data.getPixel(x, y)));
		}
		return colours;
	}

	private static Object field(SWTTerminalPanel panel, String name) {
		try {
			var f = SWTTerminalPanel.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(panel);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/* A pixel of the panel's off-screen image, -1 before the first paint */
	private static int pixel(SWTTerminalPanel panel, int x, int y) {
		var image = (Image) field(panel, "bufferImage");
		return image == null ? -1 : image.getImageData().getPixel(x, y);
	}

	private static String screen(SWTVirtualTerminal vt) {
		synchronized (vt.getEmulation()) {
			var data = vt.getEmulation().getPage().data();
			var b = new StringBuilder();
			for (int i = 0; i < data.getLimit(); i++)
				b.append(data.get(i).asString()).append('\n');
			return b.toString();
		}
	}

	private static void waitFor(Display display, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				// Wakes the loop to look again while the shell's output arrives on other threads.
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
	}
}
