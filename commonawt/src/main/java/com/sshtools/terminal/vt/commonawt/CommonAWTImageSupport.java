/*
 * Turns image data received by the terminal into AWT images: raw RGB or RGBA bytes are unpacked
 * pixel by pixel, and other formats are decoded by ImageIO and scaled when a size is asked for.
 * The base class calls these methods; width and height are read without an observer.
 */
package com.sshtools.terminal.vt.commonawt;

import com.sshtools.terminal.emulation.images.AbstractImageSupport;
import com.sshtools.terminal.emulation.images.ImageType;
import com.sshtools.terminal.emulation.images.TransmissionMedia;
import com.sshtools.terminal.emulation.util.ByteBufferBackedInputStream;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Creates AWT images for the terminal's image protocol.
 */
public class CommonAWTImageSupport extends AbstractImageSupport<Image> {

	@Override
	protected int getImageSize(Image image) {
		// Size estimate at four bytes per pixel.
		return getImageWidth(image) * getImageHeight(image) * 4;
	}

	@Override
	protected Image createImage(TransmissionMedia media, ImageType type, int width, int height, ByteBuffer data)
			throws IOException {
		switch (type) {
		case RGB:
		case RGBA:
			// Pixels arrive row by row, three bytes each for RGB and four for RGBA; RGB pixels get
			// full opacity.
			var img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < height; y++) {
				// When the data runs out, the rest of the image stays at the new image's zero
				// value, which is fully transparent.
				for (int x = 0; x < width && data.hasRemaining(); x++) {
					int r = data.get() & 0xff, g = data.get() & 0xff, b = data.get() & 0xff;
					int a = type == ImageType.RGBA ? data.get() & 0xff : 0xff;
					img.setRGB(x, y, a << 24 | r << 16 | g << 8 | b);
				}
			}
			return img;
		default:
			var decoded = ImageIO.read(new ByteBufferBackedInputStream(data));
			// ImageIO returns null when no reader knows the format.
			if (decoded == null)
				throw new IOException("Unsupported image data.");
			// A zero or negative width or height means keep the decoded size, as does an asked
			// size that already matches.
			if (width <= 0 || height <= 0 || (width == decoded.getWidth() && height == decoded.getHeight()))
				return decoded;
			var scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			var g = scaled.createGraphics();
			g.drawImage(decoded, 0, 0, width, height, null);
			g.dispose();
			return scaled;
		}
	}

	@Override
	protected int getImageWidth(Image image) {
		return image.getWidth(null);
	}

	@Override
	protected int getImageHeight(Image image) {
		return image.getHeight(null);
	}

	@Override
	public Image loadImage(URL resourcePath) {
		// The toolkit loads the image in the background, so its size may be unknown, reported as
		// -1, just after this returns.
		return Toolkit.getDefaultToolkit().getImage(resourcePath);
	}
}
