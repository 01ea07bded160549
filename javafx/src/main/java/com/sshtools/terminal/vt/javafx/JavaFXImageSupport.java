/*
 * Turns raw image payloads into JavaFX Images for the shared image support, which calls
 * createImage and the size, width and height accessors. Packed RGB and RGBA pixel bytes are
 * repacked into ARGB ints and written into a WritableImage. Any other type is handed to JavaFX's
 * own decoder through a stream over the buffer.
 */
package com.sshtools.terminal.vt.javafx;

import com.sshtools.terminal.emulation.images.AbstractImageSupport;
import com.sshtools.terminal.emulation.images.ImageType;
import com.sshtools.terminal.emulation.images.TransmissionMedia;
import com.sshtools.terminal.emulation.util.ByteBufferBackedInputStream;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFXImageSupport extends AbstractImageSupport<Image> {

	static Logger LOG = LoggerFactory.getLogger(JavaFXImageSupport.class);

	@Override
	protected int getImageSize(Image image) {
		// Memory is estimated at four bytes per pixel whatever the real format, e.g. 100×50 gives
		// 20000.
		return (int) (image.getWidth() * image.getHeight() * 4D);
	}

	@Override
	protected Image createImage(TransmissionMedia media, ImageType type, int width, int height, ByteBuffer data)
			throws IOException {

		switch (type) {
		case RGB:
			var intArr = new int[width * height];
			int idx = 0;
			while (data.hasRemaining()) {
				// Each pixel takes three bytes in R, G, B order and is made fully opaque, e.g.
				// bytes 0x10, 0x20, 0x30 become 0xff102030. The remaining bytes must be a multiple
				// of three and at most 3×width×height to fit the array.
				intArr[idx++] = 0xff000000 | (data.get() & 0xff) << 16 | (data.get() & 0xff) << 8 | data.get() & 0xff;
			}
			var wim = new WritableImage(width, height);
			wim.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), intArr, 0, width);
			return wim;
		case RGBA:
			var intData = data.asIntBuffer();
			intArr = new int[intData.remaining()];
			idx = 0;
			while (intData.hasRemaining()) {
				var pixel = intData.get();
				/* RGBA to ARGB */
				intArr[idx++] = pixel << 24 & 0xFF000000 | pixel >> 8 & 0xffffff;
			}
			wim = new WritableImage(width, height);
			wim.getPixelWriter().setPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), intArr, 0, width);
			return wim;
		default:
			// Other types are decoded by Image from the buffer's bytes, scaled to width×height
			// without keeping the aspect ratio, with smoothing on.
			return new Image(new ByteBufferBackedInputStream(data), width, height, false, true);
		}
	}

	@Override
	protected int getImageWidth(Image image) {
		return (int) image.getWidth();
	}

	@Override
	protected int getImageHeight(Image image) {
		return (int) image.getHeight();
	}

	@Override
	public Image loadImage(URL resourcePath) {
		return new Image(resourcePath.toString());
	}
}
