/*
 * An immutable event carrying a scroll bar's type code and its new value, with the object that
 * fired it as source.
 */
package com.sshtools.terminal.emulation.events;

import java.util.EventObject;

/**
 * A new value of a scroll bar.
 */
@SuppressWarnings("serial")
public class ScrollEvent extends EventObject {
	private final int type;
	private final int value;

	public ScrollEvent(Object source, int type, int value) {
		super(source);
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
