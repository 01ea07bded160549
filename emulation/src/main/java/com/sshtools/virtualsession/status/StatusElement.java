package com.sshtools.virtualsession.status;

/**
 * An element of a status bar.
 */
public interface StatusElement {

	/**
	 * @return share of the spare width this element takes
	 */
	double getWeight();
}
