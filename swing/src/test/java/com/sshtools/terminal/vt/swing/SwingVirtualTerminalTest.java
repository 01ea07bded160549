/*
 * Drives Swing sessions end to end on a real display and is skipped when headless. The first test
 * connects a native shell, types a command through synthetic key events, finds the result in the
 * emulation's buffer and checks that the matching screen row is painted. The second writes a title
 * escape sequence and waits for it to reach the frame.
 */
package com.sshtools.terminal.vt.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sshtools.profile.ConnectionManager;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.profile.URI;
import com.sshtools.terminal.schemes.exe.NativeSchemeHandler;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.virtualsession.status.swing.SwingStatusConnectionMonitor;
import com.sshtools.virtualsession.ui.swing.SwingVirtualSessionManager;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Swing session as the example program builds it, joined to a native shell.
 */
public class SwingVirtualTerminalTest {

	@Test
	void typedKeysReachTheShellAndItsOutputIsPainted() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "Needs a display");
		// Registering the handler lets the "native:" URI below create its transport.
		ConnectionManager.getInstance().registerSchemeHandler(new NativeSchemeHandler());
		var manager = new SwingVirtualSessionManager();
		var connection = new SwingStatusConnectionMonitor(manager);
		var vt = new SwingVirtualTerminal();
		var frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			vt.addVirtualTerminalComponent(new SwingScrollBar(), BorderLayout.EAST, 0);
			manager.addVirtualSession(vt);
			frame.add(manager);
			frame.pack();
			frame.setVisible(true);
		});
		try {
			var profile = new ResourceProfile(new URI("native:"));
			var transport = (TerminalProtocolTranport) profile.createProfileTransport();
			transport.init(vt.getEmulation());
			assertTrue(transport.connect(profile, null));
			vt.getEmulation().setInputEOL(transport.getDefaultEOL());
			vt.connect(transport);
			// The monitor sets its text through invokeLater, so the test polls instead of checking
			// once.
			waitFor(() -> connection.getText().equals("Connected"));

			var panel = (JComponent) vt.getDisplay();
			SwingUtilities.invokeAndWait(() -> {
				// Each character sends KEY_PRESSED and then KEY_TYPED, and the newline maps to
				// VK_ENTER. The shell expands $((6*7)) to 42, so the output line "42X" differs
				// from the echoed command line, which lets the search tell the two apart.
				for (char ch : "echo $((6*7))X\n".toCharArray()) {
					int code = ch == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(ch);
					panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, ch));
					panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, ch));
				}
			});
			var e = vt.getEmulation();
			int[] row = { -1 };
			waitFor(() -> {
				synchronized (e.getBufferLock()) {
					var data = e.getPage().data();
					// The search runs from the last buffer line upward while holding the buffer
					// lock. Subtracting windowBase turns the buffer index into a screen row.
					for (int i = data.getLimit() - 1; i >= 0 && row[0] < 0; i--)
						if (data.get(i).asString().trim().equals("42X"))
							row[0] = i - e.getPage().windowBase();
					return row[0] >= 0;
				}
			});

			/* The row holding the answer is painted in more than the background colour */
			int ch = vt.getDisplay().getCharacterHeight(), cw = vt.getDisplay().getCharacterWidth();
			var img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			waitFor(() -> {
				try {
					SwingUtilities.invokeAndWait(() -> panel.paint(img.getGraphics()));
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
				var colours = new HashSet<Integer>();
				// Samples the first three cells of that row; for example, row 2 with a character
				// height of 16 covers y from 32 to 47. A single colour means only background was
				// drawn.
				for (int y = row[0] * ch; y < (row[0] + 1) * ch; y++)
					for (int x = 0; x < 3 * cw; x++)
						colours.add(img.getRGB(x, y));
				return colours.size() > 1;
			});
		} finally {
			vt.disconnect(true, null);
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	void oscTitleReachesTheFrame() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "Needs a display");
		var manager = new SwingVirtualSessionManager();
		var vt = new SwingVirtualTerminal();
		var frame = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			manager.addVirtualSession(vt);
			frame.add(manager);
		});
		// OSC 2 ends with BEL, and it is written straight into the emulation with no connection.
		// The test passes only if the title change travels from the emulation to the frame.
		vt.getEmulation().writeString("\033]2;my-title\007");
		waitFor(() -> frame.getTitle().equals("my-title"));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms intervals, about ten seconds, and then asserts the
		// condition once more so that a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "Timed out");
	}
}
