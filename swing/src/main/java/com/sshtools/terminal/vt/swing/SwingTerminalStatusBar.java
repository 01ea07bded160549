package com.sshtools.terminal.vt.swing;

import com.sshtools.terminal.vt.TerminalStatusBar;
import com.sshtools.virtualsession.VirtualSessionManager;
import com.sshtools.virtualsession.status.StatusElement;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A row of {@link StatusElement}s, each a component, sharing the spare width by their weights.
 */
public class SwingTerminalStatusBar extends JPanel implements TerminalStatusBar {

	private static final long serialVersionUID = 1L;

	private GridBagConstraints gbc = new GridBagConstraints();
	private VirtualSessionManager display;

	public SwingTerminalStatusBar() {
		super(new GridBagLayout());
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(1, 1, 1, 1);
		gbc.weighty = 1;
	}

	/**
	 * Add an element to the end of the bar. The element must be a component.
	 * 
	 * @param element element
	 */
	public void addElement(StatusElement element) {
		gbc.weightx = element.getWeight();
		add((Component) element, gbc);
		revalidate();
	}

	@Override
	public void init(VirtualSessionManager display) {
		this.display = display;
	}

	@Override
	public VirtualSessionManager getTerminalDisplay() {
		return display;
	}
}
