package com.sshtools.virtualsession.ui.commonawt;

import com.sshtools.virtualsession.ui.VirtualSessionComponent;

import java.awt.Component;

/**
 * A {@link VirtualSessionComponent} that is an AWT or Swing component.
 */
public interface CommonAWTVirtualSessionComponent extends VirtualSessionComponent {

	/**
	 * Get the AWT component to place.
	 * 
	 * @return component
	 */
	Component getComponent();
}
