/*
 * Draws one image at the left margin, centred vertically in the space between the top and bottom
 * margins, and sizes itself to the image plus the margins.
 */
package com.sshtools.ui.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

/**
 * A small label that shows an image inside a margin.
 */
public class ImageTextLabel extends Canvas {

	private static final long serialVersionUID = 1L;

	private Image image;
	private Insets margin = new Insets(0, 0, 0, 0);

	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public void setMargin(Insets margin) {
		this.margin = margin;
		invalidate();
	}

	@Override
	public Dimension getPreferredSize() {
		// getWidth and getHeight return -1 while the image is still loading, so the size is
		// clamped to zero until it is known.
		int w = image == null ? 0 : Math.max(0, image.getWidth(this));
		int h = image == null ? 0 : Math.max(0, image.getHeight(this));
		return new Dimension(w + margin.left + margin.right, h + margin.top + margin.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public void paint(Graphics g) {
		if (image != null)
			g.drawImage(image, margin.left,
					margin.top + (getSize().height - margin.top - margin.bottom - image.getHeight(this)) / 2, this);
	}
}
