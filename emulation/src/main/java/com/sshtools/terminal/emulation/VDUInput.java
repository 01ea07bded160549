package com.sshtools.terminal.emulation;

import com.sshtools.terminal.emulation.events.VDUKeyEvent;

/**
 * Keyboard and mouse input from a display. The mouse methods return <code>true</code> when the
 * emulator consumed the event (the host asked for mouse reports), so the display does not select
 * or scroll. Modifiers: 1 shift, 2 alt, 4 control, 32 meta; mouse buttons 16, 32 and 64; the
 * wheel 128 (up) and 256 (down).
 */
public interface VDUInput {

	/**
	 * A key press: a named key, the characters it typed, or both.
	 */
	public final static class VDUInputEvent {
		private final VDUKeyEvent key;
		private final String characters;
		private final int modifiers;

		public VDUInputEvent(VDUKeyEvent key, String characters, int modifiers) {
			this.key = key;
			this.characters = characters;
			this.modifiers = modifiers;
		}

		public VDUInputEvent(VDUKeyEvent key, char character, int modifiers) {
			this(key, character == 0 ? null : String.valueOf(character), modifiers);
		}

		public VDUKeyEvent getKey() {
			return key;
		}

		public String getCharacters() {
			return characters;
		}

		public int getModifiers() {
			return modifiers;
		}
	}

	void keyPressed(VDUInputEvent event, boolean repeat);

	void keyReleased(VDUInputEvent event);

	boolean mousePressed(int column, int row, int x, int y, int modifiers);

	boolean mouseReleased(int column, int row, int x, int y, int modifiers);

	boolean mouseMoved(int column, int row, int x, int y, int modifiers);

	boolean mouseEntered(int column, int row, int x, int y, int modifiers);

	boolean mouseExited(int column, int row, int x, int y, int modifiers);
}
