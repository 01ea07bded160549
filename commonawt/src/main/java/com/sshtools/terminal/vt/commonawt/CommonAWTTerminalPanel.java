/*
 * Defines the AWT-specific view of a terminal display, so shared code can read its background
 * colour and component and change its pointer cursor.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;

public interface CommonAWTTerminalPanel<V extends Viewport<?, ?>> extends VDUDisplay<V> {
	Color getBackground();

	Component getComponent();

	void setCursor(Cursor cursor);

	Cursor getCursor();

}
