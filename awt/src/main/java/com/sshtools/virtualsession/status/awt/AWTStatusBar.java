package com.sshtools.virtualsession.status.awt;

import com.sshtools.virtualsession.status.StatusElement;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A row of {@link StatusElement}s, each an AWT component, sharing the spare width by their
 * weights.
 */
public class AWTStatusBar extends Panel {

	private static final long serialVersionUID = 1L;

	private GridBagConstraints gbc = new GridBagConstraints();

	public AWTStatusBar() {
		super(new GridBagLayout());
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.weighty = 1;
	}

	/**
	 * Add an element to the end of the bar. The element must be an AWT component.
	 * 
	 * @param element element
	 */
	public void addElement(StatusElement element) {
		gbc.weightx = element.getWeight();
		add((Component) element, gbc);
		validate();
	}
}
