package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.VDUDisplay;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Backing Store.
 * 
 */
public class BackingStore {
	//
	// Private instance variables
	//
	private Image image = null;
	private Graphics graphics;
	private int requestedHeight;
	private int requestedWidth;
	private CommonAWTTerminalPanel<?> display;
	private MediaTracker tracker;
	private Image backgroundImage;
	private Image scaledImage;
	private VDUDisplay.BackgroundImageType backgroundImageType;

	/**
	 * Constructor
	 * 
	 * @param display display
	 */
	public BackingStore(CommonAWTTerminalPanel<?> display) {
		// MediaTracker needs a Component, so every panel passed in must also be one.
		this.tracker = new MediaTracker((Component) display);
		this.display = display;
	}

	/**
	 * Get the Image
	 * 
	 * @return Image
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Get the Graphics
	 * 
	 * @return Graphics
	 */
	public Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Get the requested height
	 * 
	 * @return height
	 */
	public int getRequestedHeight() {
		return requestedHeight;
	}

	/**
	 * Set the requested height
	 * 
	 * @param requestedHeight height
	 */
	public void setRequestedHeight(int requestedHeight) {
		this.requestedHeight = requestedHeight;
	}

	/**
	 * Get the requested width
	 * 
	 * @return width
	 */
	public int getRequestedWidth() {
		return requestedWidth;
	}

	/**
	 * Set the requested width
	 * 
	 * @param requestedWidth
	 */
	public void setRequestedWidth(int requestedWidth) {
		this.requestedWidth = requestedWidth;
	}

	/**
	 * Determine whether this is valid
	 * 
	 * @return valid
	 */
	public boolean isValid() {
		return image != null;
	}

	/**
	 * Make the BackingStore invalidate the current Image (if any) and create a new
	 * Image of the specified size.
	 * 
	 * @param size      size
	 * @param component component
	 */
	public void create(Dimension size, Component component) {
		// Disposes the old Graphics and zeroes the requested size before a new image is made.
		invalidate();

		// Record the height/width requested
		requestedHeight = size.height;
		requestedWidth = size.width;

		// Create the backing store

		image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		if (image == null) {
			requestedHeight = 0;
			requestedWidth = 0;
		} else {
			// Use MediaTracker to ensure that the image is completely constructed before
			// allowing it to be used.
			tracker.addImage(image, image.hashCode());

			try {
				// The image's hash code is the tracker ID, so adding, waiting and removing all use
				// the same image.
				tracker.waitForID(image.hashCode());

				graphics = image.getGraphics();
				graphics.setColor(display.getBackground());
				graphics.fillRect(0, 0, requestedWidth, requestedHeight);
				// Cleared so paintBackgroundImage rebuilds the cached layer at the new size.
				scaledImage = null;
				paintBackgroundImage(graphics);
			} catch (InterruptedException e) {
				// On interrupt the new image is kept, so isValid() is true, but getGraphics() may
				// still return null.
				return;
			} finally {
				// The image leaves the tracker on every path, including an interrupt.
				tracker.removeImage(image);
			}
		}
	}

	/**
	 * Make the backingstore image invalid so that any new paint requests have to
	 * go around create() to avoid multiple invalidations
	 *
	 */
	public void invalidate() {
		if (graphics != null) {
			try {
				graphics.dispose();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			graphics = null;
		}

		image = null;
		requestedHeight = 0;
		requestedWidth = 0;
	}

	/**
	 * Get current requested size as a new Dimension
	 * 
	 * @return size
	 */
	public Dimension getRequestedSize() {
		return new Dimension(requestedWidth, requestedHeight);
	}

	/**
	 * Paint the background image, if there is one
	 * 
	 * @param g graphics
	 */
	public void paintBackgroundImage(Graphics g) {
		// Draws nothing with no image, with type NONE, or before create() has set a positive size.
		if (backgroundImage != null && backgroundImageType != VDUDisplay.BackgroundImageType.NONE) {
			if (getRequestedHeight() <= 0 || getRequestedWidth() <= 0) {
				return;
			}

			// The composed background is cached in scaledImage and reused until the size, image or
			// type changes.
			if (scaledImage == null) {
				scaledImage = new BufferedImage(getRequestedWidth(), getRequestedHeight(),
						BufferedImage.TYPE_INT_ARGB);
				// Graphics
				Graphics2D g2 = (Graphics2D) scaledImage.getGraphics();

				// Client Rectangle
				Dimension csize = getRequestedSize();

				// The source image size
				int iw = backgroundImage.getWidth((Component) display);
				int ih = backgroundImage.getHeight((Component) display);
				int x = 0, y = 0;

				// Paint
				g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				switch (backgroundImageType) {
				case NONE:
					break;
				case FILL:
					g2.drawImage(backgroundImage, 0, 0, csize.width, csize.height, (Component) display);
					break;
				case CENTERED:
					// Just Center
					g2.drawImage(backgroundImage, (csize.width - iw) / 2, (csize.height - ih) / 2, (Component) display);
					break;
				case SCALED:
					// First fill the background in case Image hasn't yet been loaded
					g2.setColor(display.getBackground());
					g2.fillRect(0, 0, csize.width, csize.height);

					// Get the scale factor
					float scale;

					// Images are only ever shrunk, keeping aspect ratio, then centred. For
					// example, 1600x1200 in 800x600 scales by 0.5 to 800x600 at 0,0, and 1600x400
					// becomes 800x200 at y=200.
					if (iw > csize.width && ih > csize.height) {
						// Both too big to fit, so scale to suit width first
						scale = (float) csize.width / iw;
						ih = (int) (ih * scale);
						iw = csize.width;
					}
					if (iw > csize.width) {
						if (ih < csize.height) {
							// use Width scaling because Image too wide
							scale = (float) csize.width / iw;
							ih = (int) (ih * scale);
							iw = csize.width;
						}
					} else {
						// An image smaller than the area in both directions keeps its size and is
						// only centred.
						if (ih > csize.height) {
							// Image only too tall, so scale to suit height
							scale = (float) csize.height / ih;
							iw = (int) (iw * scale);
							ih = csize.height;
						}
					}

					// Center it
					x = (csize.width - iw) / 2;
					y = (csize.height - ih) / 2;

					g2.drawImage(backgroundImage, x, y, iw, ih, (Component) display);
					break;
				case TILED:
					// Repeat the image across each row, then move down a row
					while (y < csize.height) {
						g2.drawImage(backgroundImage, x, y, (Component) display);
						x += iw;
						if (x >= csize.width) {
							x = 0;
							y += ih;
						}
					}
					break;
				}
			}

			// The cached layer is drawn at the origin over whatever the caller has already
			// painted.
			g.drawImage(scaledImage, 0, 0, (Component) display);

		}
	}

	/**
	 * Set the background image type
	 */
	public void setBackgroundImageType(VDUDisplay.BackgroundImageType backgroundImageType) {
		this.backgroundImageType = backgroundImageType;
		// Dropping the cache forces the layer to be rebuilt on the next paint.
		this.scaledImage = null;
	}

	/**
	 * Set the background image
	 * 
	 * @param backgroundImage image
	 */
	synchronized public void setBackgroundImage(Image backgroundImage) {

		// Store our reference
		this.backgroundImage = backgroundImage;

		// A null image only clears the reference; paintBackgroundImage then draws nothing.
		if (backgroundImage != null) {
			// Ensure image is loaded
			tracker.addImage(backgroundImage, backgroundImage.hashCode());
			try {
				// Ensure image is loaded
				tracker.waitForID(backgroundImage.hashCode());
				// The cache is cleared only once loading completes; an interrupt returns with the
				// old layer kept.
				this.scaledImage = null;
			} catch (InterruptedException e) {
				return;
			} finally {
				tracker.removeImage(backgroundImage);
			}
		}
	}
}
