package com.sshtools.ui.awt;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Small AWT helpers for loading images.
 */
public class UIUtil {

	/**
	 * Load an image from a class path resource.
	 * 
	 * @param clazz    class whose loader finds the resource
	 * @param resource resource path
	 * @return image or <code>null</code> if there is no such resource
	 */
	public static Image loadImage(Class<?> clazz, String resource) {
		URL url = clazz.getResource(resource);
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Wait until an image is completely loaded.
	 * 
	 * @param image     image
	 * @param component component that will show the image
	 */
	public static void waitFor(Image image, Component component) {
		if (image == null)
			return;
		MediaTracker tracker = new MediaTracker(component);
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			tracker.removeImage(image);
		}
	}
}
