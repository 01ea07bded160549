package com.sshtools.terminal.emulation.emulator;

/**
 * Mouse pointer shapes, named as in CSS (OSC 22 sets them).
 */
public enum PointerShape {
	DEFAULT, TEXT, POINTER, CROSSHAIR, MOVE, WAIT, GRAB, GRABBING, N_RESIZE, S_RESIZE, E_RESIZE, W_RESIZE,
	NE_RESIZE, NW_RESIZE, SE_RESIZE, SW_RESIZE, NS_RESIZE, EW_RESIZE
}
