package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.AudioSystem;

import org.eclipse.swt.widgets.Display;

/**
 * Rings the terminal bell with the display's beep, queued on the SWT UI thread so it may be
 * called from any thread.
 */
public class SWTAudioSystem implements AudioSystem {

	private final Display display = Display.getDefault();

	@Override
	public void beep() {
		if (!display.isDisposed())
			display.asyncExec(display::beep);
	}
}
