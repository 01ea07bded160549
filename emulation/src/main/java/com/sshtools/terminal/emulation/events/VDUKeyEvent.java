package com.sshtools.terminal.emulation.events;

/**
 * The named keys a display passes to the emulator, which turns them into VT sequences.
 */
public enum VDUKeyEvent {
	BACK_SPACE, TAB, ENTER, ESCAPE, DELETE, INSERT, HOME, END, PAGE_UP, PAGE_DOWN, UP, DOWN, LEFT, RIGHT,
	F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11, F12,
	NUMPAD_0, NUMPAD_1, NUMPAD_2, NUMPAD_3, NUMPAD_4, NUMPAD_5, NUMPAD_6, NUMPAD_7, NUMPAD_8, NUMPAD_9,
	NUMPAD_MULTIPLY, NUMPAD_ADD, NUMPAD_SUBTRACT, NUMPAD_DECIMAL, NUMPAD_DIVIDE, NUMPAD_ENTER,
	CAPS_LOCK, NUM_LOCK
}
