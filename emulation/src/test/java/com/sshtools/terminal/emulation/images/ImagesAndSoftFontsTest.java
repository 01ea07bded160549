/*
 * Runs graphics and soft font commands against an emulator whose display is a proxy handing out
 * AWT image support, a font manager and 8x16 cells. Images arrive either as escape sequences
 * written to the emulator or directly through send, and their placements are then read back by
 * row. Replies meant for the host are collected as strings. Soft fonts are downloaded with DECDLD,
 * designated and printed, then resolved and drawn into a pixel grid.
 */
package com.sshtools.terminal.emulation.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.emulator.DECEmulator;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.placements.Placement;
import com.sshtools.terminal.emulation.util.ByteBufferBackedInputStream;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImagesAndSoftFontsTest {

	/**
	 * Image support that decodes PNG through ImageIO and raw RGB or RGBA data into ARGB
	 * BufferedImages, counting 4 bytes per pixel for size.
	 */
	static class AwtImageSupport extends AbstractImageSupport<BufferedImage> {
		@Override
		protected int getImageSize(BufferedImage image) {
			return image.getWidth() * image.getHeight() * 4;
		}

		@Override
		protected BufferedImage createImage(TransmissionMedia media, ImageType type, int width, int height,
				ByteBuffer data) throws IOException {
			if (type == ImageType.PNG) {
				var img = ImageIO.read(new ByteBufferBackedInputStream(data));
				if (img == null)
					throw new IOException("Not a PNG");
				return img;
			}
			// Raw pixels fill row by row, with index i at column i % width and row i / width. RGB
			// takes three bytes and sets full alpha; RGBA is read as one int and rotated right by
			// 8 to move alpha into the top byte.
			var img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; data.hasRemaining(); i++)
				img.setRGB(i % width, i / width, type == ImageType.RGB ? 0xff000000 | data.get() << 16 | data.get() << 8 | data.get()
						: Integer.rotateRight(data.getInt(), 8));
			return img;
		}

		@Override
		protected int getImageWidth(BufferedImage image) {
			return image.getWidth();
		}

		@Override
		protected int getImageHeight(BufferedImage image) {
			return image.getHeight();
		}

		@Override
		public BufferedImage loadImage(URL resourcePath) {
			throw new UnsupportedOperationException();
		}
	}

	final AwtImageSupport images = new AwtImageSupport();
	final List<String> replies = new ArrayList<>();
	/**
	 * Toolkit whose getters all answer "Mono" and whose other methods all answer true.
	 */
	final UIToolkit<Object, Object> toolkit = proxy(UIToolkit.class, (m, a) -> m.startsWith("get") ? "Mono" : true);
	final FontManager<Object> fonts = new FontManager.Builder<>(toolkit).build();
	/* Cells are 8x16 */
	final VDUDisplay<?> display = proxy(VDUDisplay.class, (m, a) -> m.equals("getImageSupport") ? images
			: m.equals("getFontManager") ? fonts : m.equals("getCharacterWidth") ? 8 : 16);
	final DECEmulator<VDUDisplay<?>> emu = new DECEmulator<>();

	interface Handler {
		Object call(String method, Object[] args);
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<?> type, Handler h) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, m, a) -> h.call(m.getName(), a));
	}

	@BeforeEach
	void display() {
		emu.setDisplay(display);
	}

	@AfterEach
	void stopBlink() {
		emu.setDisplay(null);
	}

	/**
	 * Sends a graphics command straight to the image support, skipping the escape parser. Images
	 * placed this way land at row 30, as rawFormatsAndErrors shows, and replies go to the replies
	 * list.
	 */
	Placement send(String command) {
		return images.process(command, emu.getPage().placements(), 30, 4, 8, 16, replies::add);
	}

	/**
	 * Rows of the placements that fall within the first rows of the window, measured from the
	 * window base.
	 */
	List<Integer> visibleRows(int rows) {
		return emu.getPage().placements().intersects(emu, 0, rows, Integer.MIN_VALUE, Integer.MAX_VALUE).stream()
				.map(Placement::row).toList();
	}

	@Test
	void chunkedPngIsPlacedAtCursorAndScrollsWithText() throws IOException {
		var out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", out);
		var b64 = Base64.getEncoder().encodeToString(out.toByteArray());
		// After two CRLFs and three spaces the cursor is at row 2, column 3. The base64 is split
		// at 40 characters, a multiple of 4, and m=1 holds the image back until the m=0 chunk
		// arrives.
		emu.writeString("\r\n\r\n   \033_Ga=T,f=100,i=7,m=1;" + b64.substring(0, 40) + "\033\\");
		emu.writeString("\033_Gm=0;" + b64.substring(40) + "\033\\");
		var p = emu.getPage().placements().intersects(emu, 0, 24, 0, 0).get(0);
		// The 20x10 PNG needs ceil(20 / 8) = 3 columns, so the cursor ends at 3 + 3 = 6.
		assertEquals(List.of(7, 2, 3, 20, 10), List.of(p.imageId(), p.row(), p.col(), p.imageWidth(), p.imageHeight()));
		/* The cursor moved past the 3 columns of the image */
		assertEquals(6, emu.getPage().cursorX());

		/* Displayed again over 4x2 cells, leaving the cursor */
		var cells = send("a=p,i=7,p=1,c=4,r=2,C=1");
		// c=4 and r=2 size the placement in cells, 4 x 8 = 32 by 2 x 16 = 32 pixels, and C=1
		// leaves the cursor where it is.
		assertEquals(List.of(32, 32), List.of(cells.calcWidth(emu), cells.calcHeight(emu)));
		assertFalse(cells.moveCursor());

		/* 9 lines scroll into the scrollback, taking the first image out of the window */
		emu.writeString("\n".repeat(30));
		// From row 2, thirty newlines take the cursor to row 32, scrolling 32 - 23 = 9 lines. The
		// placement from send, at row 30, is now at row 21, and the first, at row 2, is above the
		// window.
		assertEquals(List.of(21), visibleRows(24));
		emu.setWindowBase(2);
		// With the window base at 2 the first image is back at row 0, and the other, at row 28, is
		// outside the 24 rows.
		assertEquals(List.of(0), visibleRows(24));
	}

	@Test
	void rawFormatsAndErrors() {
		// Six bytes make a 2x1 RGB image whose first pixel is 0xff010203. q=1 suppresses the
		// success reply, so only the four failures below reply.
		var p = send("a=T,f=24,s=2,v=1,i=1,q=1;" + Base64.getEncoder().encodeToString(new byte[] { 1, 2, 3, 4, 5, 6 }));
		assertEquals(0xff010203, images.getImage(1).getRGB(0, 0));
		assertEquals(2, p.imageWidth());

		/* Second chunk missing: 8 of 16 bytes */
		send("a=T,f=32,s=2,v=2,i=2,m=1;" + Base64.getEncoder().encodeToString(new byte[8]));
		// The final chunk leaves the total at 8 of the 16 bytes a 2x2 image with 4 bytes per pixel
		// needs, so nothing is placed and the reply is ENODATA.
		assertNull(send("m=0;"));
		send("a=T,f=24,s=1,v=1,i=3;!!!!");
		send("a=T,f=42,s=1,v=1,i=4;AAAA");
		send("a=p,i=5");
		// Each reply's error code sits between its ';' and ':'. Invalid base64 and the unknown
		// format 42 give EINVAL, and placing the unknown image 5 gives ENOENT.
		assertEquals(List.of("ENODATA", "EINVAL", "EINVAL", "ENOENT"),
				replies.stream().map(r -> r.substring(r.indexOf(';') + 1, r.indexOf(':'))).toList());
		/* Only the RGB image was placed */
		assertEquals(List.of(30), visibleRows(99));
		// The incomplete image is not kept.
		assertNull(images.getImage(2));
	}

	@Test
	void softGlyphFillsPixels() {
		/* 5x6 matrix, glyphs from '!': columns 0, 3 and 4 set, then column 0 */
		emu.writeString("\033P0;1;0;5;0;0;6;0{ @~??~~;~\033\\\033( @!#\033(B!");
		// Pcn 1 starts the set at '!'. \033( @ makes " @" the G0 set so "!#" prints from it, and
		// \033(B returns to ASCII before the last '!'.
		var sf = fonts.getSoftFont(" @");
		var line = emu.getPage().data().get(emu.getPage().windowBase());
		// '#' keeps its own codepoint because only '!' and the glyph after it were loaded, and the
		// '!' printed under ASCII stays plain.
		assertEquals(List.of(sf.codepoint('!'), (int) '#', (int) '!'),
				List.of(line.getCodepoint(0), line.getCodepoint(1), line.getCodepoint(2)));
		var resolved = fonts.resolve(line.getCodepoint(0));
		assertTrue(resolved.soft());
		assertSame(sf, resolved.font());
		assertFalse(fonts.resolve('!').soft());

		var px = new boolean[40][40];
		// The 5x6 glyph is drawn into a 10x12 box at 20, 24, so each glyph column is 2 pixels wide
		// and each row 2 pixels high; the callback marks every rectangle it receives in px.
		sf.drawChar((x, y, w, h) -> {
			for (int i = x; i < x + w; i++)
				for (int j = y; j < y + h; j++)
					px[i][j] = true;
		}, sf.codepoint('!'), 20, 24, 10, 12, images);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 40; y++)
				assertEquals(y >= 24 && y < 36 && (x >= 20 && x < 22 || x >= 26 && x < 30), px[x][y], x + "," + y);

		/* Pe=0 erases the set's other glyphs */
		var again = fonts.loadSoftFont(new int[] { 0, 2, 0, 5, 0, 0, 6, 0 }, " @~");
		// Reloading the set from Pcn 2 with Pe 0 clears the '!' glyph, so '!' maps to itself
		// again.
		assertEquals('!', again.codepoint('!'));
	}
}
