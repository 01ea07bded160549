/*
 * Turns images from the terminal's image protocol into SWT Images on a given Display. createImage
 * packs raw RGB or RGBA bytes row by row into a 24 bit direct-palette ImageData, with alpha kept
 * separately. It hands any other type to SWT's decoder, scaling the result to the requested size.
 * The size methods read the image bounds.
 */
package com.sshtools.terminal.vt.swt;

import com.sshtools.terminal.emulation.images.AbstractImageSupport;
import com.sshtools.terminal.emulation.images.ImageType;
import com.sshtools.terminal.emulation.images.TransmissionMedia;
import com.sshtools.terminal.emulation.util.ByteBufferBackedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

/**
 * Decodes the image protocol's formats into SWT images: raw 24 bit RGB, raw 32 bit RGBA, and
 * encoded images (PNG) through SWT's own loader.
 */
public class SWTImageSupport extends AbstractImageSupport<Image> {

	private final Display display;

	public SWTImageSupport(Display display) {
		this.display = display;
	}

	@Override
	protected int getImageSize(Image image) {
		// Size estimate at four bytes per pixel.
		var b = image.getBounds();
		// For example, a 10 by 20 image counts as 800 bytes.
		return b.width * b.height * 4;
	}

	@Override
	protected Image createImage(TransmissionMedia media, ImageType type, int width, int height, ByteBuffer data)
			throws IOException {
		ImageData id;
		switch (type) {
		case RGB:
		case RGBA:
			// The masks place red in bits 16 to 23, green in 8 to 15 and blue in 0 to 7, matching
			// the packing below.
			id = new ImageData(width, height, 24, new PaletteData(0xff0000, 0xff00, 0xff));
			var rgba = type == ImageType.RGBA;
			var row = new int[width];
			var alpha = new byte[width];
			// Both loops stop when the buffer runs out, so short data ends the image early instead
			// of throwing.
			for (int y = 0; y < height && data.hasRemaining(); y++) {
				for (int x = 0; x < width && data.hasRemaining(); x++) {
					// Masking with 0xff stops bytes of 0x80 and above from sign-extending; for
					// example, bytes 0x12, 0x34 and 0x56 give 0x123456. Each RGBA pixel then
					// consumes a fourth byte as its alpha.
					row[x] = (data.get() & 0xff) << 16 | (data.get() & 0xff) << 8 | data.get() & 0xff;
					if (rgba)
						alpha[x] = data.get();
				}
				id.setPixels(0, y, width, row, 0);
				if (rgba)
					id.setAlphas(0, y, width, alpha, 0);
			}
			break;
		default:
			// Other types go to SWT's decoder, scaled to width by height when both are given.
			try {
				id = new ImageData(new ByteBufferBackedInputStream(data));
			} catch (RuntimeException e) {
				throw new IOException("Cannot decode image.", e);
			}
			// For example, a decoded 100 by 50 image requested as 200 by 100 is scaled, while a
			// width or height of 0 keeps the decoded size.
			if (width > 0 && height > 0 && (id.width != width || id.height != height))
				id = id.scaledTo(width, height);
		}
		return new Image(display, id);
	}

	@Override
	protected int getImageWidth(Image image) {
		return image.getBounds().width;
	}

	@Override
	protected int getImageHeight(Image image) {
		return image.getBounds().height;
	}

	@Override
	public Image loadImage(URL resourcePath) {
		try (InputStream in = resourcePath.openStream()) {
			return new Image(display, in);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot load image " + resourcePath, e);
		}
	}
}
