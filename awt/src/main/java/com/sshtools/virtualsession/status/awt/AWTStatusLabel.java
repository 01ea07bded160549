package com.sshtools.virtualsession.status.awt;

import com.sshtools.ui.awt.BevelPanel;
import com.sshtools.virtualsession.status.StatusElement;

import java.awt.BorderLayout;
import java.awt.Label;

/**
 * A status element showing a line of text in a bevelled border.
 */
public class AWTStatusLabel extends BevelPanel implements StatusElement {

	private static final long serialVersionUID = 1L;

	private Label label = new Label();
	private double weight;

	public AWTStatusLabel(int borderType, double weight) {
		this(borderType, "", weight);
	}

	public AWTStatusLabel(int borderType, String text, double weight) {
		super(borderType, new BorderLayout());
		this.weight = weight;
		label.setText(text);
		add(label, BorderLayout.CENTER);
	}

	public void setText(String text) {
		label.setText(text);
		// Lay the bar out again, as the text may need more room than the old text.
		if (getParent() != null)
			getParent().validate();
	}

	@Override
	public double getWeight() {
		return weight;
	}
}
