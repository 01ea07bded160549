/*
 * A JLabel status element with a lowered bevel and 1 by 2 pixel inner padding that reports the
 * fixed layout weight given to it at construction.
 */
package com.sshtools.virtualsession.status.swing;

import com.sshtools.virtualsession.status.StatusElement;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A status element showing a line of text in a lowered border.
 */
public class SwingStatusLabel extends JLabel implements StatusElement {

	private static final long serialVersionUID = 1L;

	private double weight;

	public SwingStatusLabel(String text, double weight) {
		super(text);
		this.weight = weight;
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(1, 2, 1, 2)));
	}

	@Override
	public double getWeight() {
		return weight;
	}
}
