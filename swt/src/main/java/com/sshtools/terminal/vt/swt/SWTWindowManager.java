package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.WindowManager;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Window operations act on the Shell holding the panel. They run on the SWT UI thread; queries
 * from other threads wait for it, freeing the emulation's lock meanwhile.
 */
public class SWTWindowManager implements WindowManager {

	private final SWTTerminalPanel panel;

	public SWTWindowManager(SWTTerminalPanel panel) {
		this.panel = panel;
	}

	public void deiconify() {
		withShell(s -> s.setMinimized(false));
	}

	public void iconify() {
		withShell(s -> s.setMinimized(true));
	}

	public void raise() {
		withShell(Shell::forceActive);
	}

	public void lower() {
		withShell(s -> s.moveBelow(null));
	}

	public void refresh() {
	}

	public void resizeText(int rows, int cols) {
		synchronized (panel.getViewport().getBufferLock()) {
			panel.getViewport().setScreenSize(cols, rows, true);
		}
	}

	public void restore() {
		withShell(s -> s.setMaximized(false));
	}

	public void maximize(boolean horizontal, boolean vertical) {
		withShell(s -> s.setMaximized(horizontal || vertical));
	}

	public void setFullScreen(boolean fullScreen) {
		withShell(s -> s.setFullScreen(fullScreen));
	}

	public boolean isFullScreen() {
		return query(() -> shell() != null && shell().getFullScreen());
	}

	public boolean isIconified() {
		return query(() -> shell() != null && shell().getMinimized());
	}

	public int[] getWindowPosition() {
		return query(() -> shell() == null ? new int[2] : new int[] { shell().getLocation().x, shell().getLocation().y });
	}

	public int[] getWindowSize() {
		return query(() -> shell() == null ? new int[2] : new int[] { panel.getDisplayWidth(), panel.getDisplayHeight() });
	}

	public int[] getScreenSizePixel() {
		return query(() -> {
			// The monitor holding the window, or the primary one when there is no window.
			Rectangle r = (shell() == null ? panel.getControl().getDisplay().getPrimaryMonitor() : shell().getMonitor())
					.getBounds();
			return new int[] { r.width, r.height };
		});
	}

	public int[] getTextSize() {
		var buf = panel.getViewport();
		synchronized (buf.getBufferLock()) {
			return new int[] { buf.getColumns(), buf.getRows() };
		}
	}

	public String getWindowTitle() {
		return query(() -> shell() == null ? "" : shell().getText());
	}

	public int[] getScreenSize() {
		var pix = getScreenSizePixel();
		return new int[] { pix[0] / Math.max(1, panel.getCharacterWidth()), pix[1] / Math.max(1, panel.getCharacterHeight()) };
	}

	public void move(int x, int y) {
		withShell(s -> s.setLocation(x, y));
	}

	public void resize(int x, int y) {
		withShell(s -> {
			// A zero width or height stands for the full width or height of the monitor's client
			// area.
			Rectangle area = s.getMonitor().getClientArea();
			s.setSize(x == 0 ? area.width : x, y == 0 ? area.height : y);
		});
	}

	public void setWindowIcon(String icon) {
	}

	public String getWindowIcon() {
		return query(() -> shell() == null || shell().getImage() == null ? "" : shell().getImage().toString());
	}

	private Shell shell() {
		var c = panel.getControl();
		return c.isDisposed() ? null : c.getShell();
	}

	private void withShell(Consumer<Shell> task) {
		panel.getUIToolkit().maybeRunOnToolkitThread(() -> {
			var s = shell();
			if (s != null)
				task.accept(s);
		});
	}

	private <T> T query(Supplier<T> q) {
		var d = panel.getControl().getDisplay();
		if (d.getThread() == Thread.currentThread())
			return q.get();
		// The caller may hold the emulation's lock while the UI thread waits for it to paint, so
		// the caller waits on that lock, which frees it until the answer comes.
		var lock = panel.getViewport().getBufferLock();
		var res = new Object[2];
		d.asyncExec(() -> {
			try {
				res[0] = q.get();
			} finally {
				synchronized (lock) {
					res[1] = Boolean.TRUE;
					lock.notifyAll();
				}
			}
		});
		synchronized (lock) {
			while (res[1] == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		@SuppressWarnings("unchecked")
		var t = (T) res[0];
		return t;
	}
}
