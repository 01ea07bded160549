package com.sshtools.terminal.emulation.images;

import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.placements.Placements;

import java.net.URL;
import java.util.function.Consumer;

/**
 * Decodes and stores the images of a display, in the toolkit's native image type.
 *
 * @param <I> native image type
 */
public interface ImageSupport<I> {

	/**
	 * Get a stored image.
	 *
	 * @param imageId image id
	 * @return image or <code>null</code> if there is no such image
	 */
	I getImage(int imageId);

	/**
	 * Load an image resource (e.g. a background image).
	 *
	 * @param resourcePath resource
	 * @return image
	 */
	I loadImage(URL resourcePath);

	/**
	 * Process one graphics command of the APC <code>G</code> image protocol.
	 *
	 * @param command the text after the <code>G</code> up to ST, control keys, ';' and payload
	 * @param placements placements of the page to display images on
	 * @param row absolute buffer row of the cursor
	 * @param col column of the cursor
	 * @param charWidth cell width in pixels
	 * @param charHeight cell height in pixels
	 * @param reply receives a reply for the host, if one is due
	 * @return the placement added at the cursor, or <code>null</code> if nothing was displayed
	 */
	Placement process(String command, Placements placements, int row, int col, int charWidth, int charHeight,
			Consumer<String> reply);
}
