/*
 * Converts colours and fonts between SWT and the emulator's own types, and rings the bell on the
 * default display's UI thread.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUFont;

import java.net.URL;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTUtils {

	private URL beepAudioResource;

	public void beep() {
		// Posted with asyncExec, so beep can be called from any thread and returns without
		// waiting.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				if (beepAudioResource != null) {
					Display.getDefault().beep();
				} else {
					Display.getDefault().beep();
				}
			}
		});
	}

	public VDUColor swtColorToVDUColor(RGB color) {
		return new VDUColor(color.red, color.green, color.blue);
	}

	/**
	 * A null colour maps to null, unlike the other conversions here.
	 */
	public RGB vduColorToSWTColor(VDUColor fg) {
		return fg == null ? null : new RGB(fg.getRed(), fg.getGreen(), fg
				.getBlue());
	}

	/**
	 * The FontData height becomes the VDUFont size.
	 */
	public VDUFont swtFontToVDUFont(FontData font) {
		return new VDUFont(font.getName(), font.getStyle(), font.getHeight());
	}

	public FontData vduFontToSWTFont(VDUFont font) {
		return new FontData(font.getName(), font.getStyle(), font
				.getSize());
	}

	public void setBeepAudioResource(URL beepAudioResource) {
		this.beepAudioResource = beepAudioResource;
	}
	
	public URL getBeepAudioResource() {
		return beepAudioResource;
	}

}
