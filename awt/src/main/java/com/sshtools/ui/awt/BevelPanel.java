package com.sshtools.ui.awt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * A panel that draws a bevelled border of one of the given types around its children.
 */
public class BevelPanel extends Panel {

	private static final long serialVersionUID = 1L;

	/** No border */
	public static final int NONE = 0;
	/** Two pixel raised border */
	public static final int RAISED = 1;
	/** Two pixel lowered border */
	public static final int LOWERED = 2;
	/** One pixel line border */
	public static final int LINE = 3;
	/** Etched (lowered then raised) border */
	public static final int ETCHED = 4;
	/** One pixel raised border */
	public static final int THIN_RAISED = 5;
	/** One pixel lowered border */
	public static final int THIN_LOWERED = 6;

	private int bevelType;

	public BevelPanel(int bevelType, LayoutManager layout) {
		super(layout);
		this.bevelType = bevelType;
	}

	@Override
	public Insets getInsets() {
		int i = bevelType == NONE ? 0 : (bevelType == LINE || bevelType >= THIN_RAISED ? 1 : 2);
		return new Insets(i, i, i, i);
	}

	@Override
	public void paint(Graphics g) {
		Color bg = getBackground() == null ? Color.lightGray : getBackground();
		Color hi = bg.brighter(), lo = bg.darker();
		int w = getSize().width - 1, h = getSize().height - 1;
		switch (bevelType) {
		case RAISED:
		case LOWERED:
			edge(g, bevelType == RAISED ? hi : lo.darker(), bevelType == RAISED ? lo.darker() : hi, 0, w, h);
			edge(g, bevelType == RAISED ? hi.brighter() : lo, bevelType == RAISED ? lo : hi.brighter(), 1, w, h);
			break;
		case LINE:
			g.setColor(lo);
			g.drawRect(0, 0, w, h);
			break;
		case ETCHED:
			edge(g, lo, hi, 0, w, h);
			edge(g, hi, lo, 1, w, h);
			break;
		case THIN_RAISED:
			edge(g, hi, lo, 0, w, h);
			break;
		case THIN_LOWERED:
			edge(g, lo, hi, 0, w, h);
			break;
		}
		super.paint(g);
	}

	/**
	 * Draws the top/left edges in one colour and the bottom/right edges in the other, i pixels in.
	 */
	private void edge(Graphics g, Color topLeft, Color bottomRight, int i, int w, int h) {
		g.setColor(topLeft);
		g.drawLine(i, i, w - i, i);
		g.drawLine(i, i, i, h - i);
		g.setColor(bottomRight);
		g.drawLine(i, h - i, w - i, h - i);
		g.drawLine(w - i, i, w - i, h - i);
	}
}
