package com.sshtools.terminal.emulation;

/**
 * Plays the terminal bell (BEL).
 */
public interface AudioSystem {
	void beep();

	/**
	 * Release any resources held for playing sounds.
	 */
	default void close() {
	}
}
