package com.sshtools.terminal.fonts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sshtools.terminal.emulation.UIToolkit;
import com.sshtools.terminal.emulation.fonts.FontManager;
import com.sshtools.terminal.emulation.fonts.FontSpec;

import java.io.IOException;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class TrueTypeFontsTest {

	/* A toolkit whose native font is the FontSpec itself, its own fonts cover ASCII only */
	@SuppressWarnings("unchecked")
	static UIToolkit<FontSpec, Object> toolkit() {
		return (UIToolkit<FontSpec, Object>) Proxy.newProxyInstance(UIToolkit.class.getClassLoader(),
				new Class<?>[] { UIToolkit.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getDefaultFontName":
						return "Plain";
					case "getFont":
					case "loadFont":
						return new FontSpec((String) a[0], 0, (Integer) a[a.length - 1]);
					case "nativeFontToLocalFont":
						return a[0];
					case "derive":
						return new FontSpec(((FontSpec) a[0]).getName(), (Integer) a[2], (Integer) a[1]);
					case "canDisplay":
						return (Integer) a[1] < 0x80;
					case "charWidth":
						return ((FontSpec) a[0]).getSize() / 2;
					case "charHeight":
						return ((FontSpec) a[0]).getSize();
					default:
						return 0;
					}
				});
	}

	String url(String name) {
		return getClass().getResource(name).toString();
	}

	@Test
	void loadsFontWithHeadTableMetrics() throws IOException {
		var tk = toolkit();
		var mgr = new FontManager.Builder<>(tk).build();
		var fnt = new TrueTypeFonts<>(mgr, tk).addFontResource("Atari", url("AtariSmall.ttf"), 16, false);
		/* head: 1000 units per em, x 0..625, y -200..801 */
		assertEquals(10, fnt.charWidth());
		assertEquals(16, fnt.charHeight());
		assertEquals(3, fnt.charDescent());
		assertSame(fnt, mgr.getDefault());
		/* Not a font: nothing is added */
		assertThrows(IOException.class,
				() -> new TrueTypeFonts<>(mgr, tk).addFontResource("X", url("AtariSmall.txt"), 16, false));
		assertSame(fnt, mgr.getDefault());
	}

	@Test
	void loadsListedFontFromBesideTheList() {
		var tk = toolkit();
		var mgr = new FontManager.Builder<>(tk).build();
		/* The test fonts.properties lists Atari from the bare file name AtariSmall.ttf */
		new TrueTypeFonts<>(mgr, tk);
		assertEquals("Atari", ((FontSpec) mgr.resolve(0xe9).font()).getName());
	}

	@Test
	void resolveFallsBackToSupplementalAndResizes() throws IOException {
		var tk = toolkit();
		var mgr = new FontManager.Builder<>(tk).build();
		new TrueTypeFonts<>(mgr, tk).addFontResource("Atari", url("AtariSmall.ttf"), 16, true);
		var plain = mgr.getDefault();
		assertSame(plain, mgr.resolve('A'));
		/* e-acute is in the TrueType font only (at the default font's size 14), U+4E00 in neither */
		var resolved = (FontSpec) mgr.resolve(0xe9).font();
		assertEquals("Atari", resolved.getName());
		assertEquals(14, resolved.getSize());
		assertSame(plain, mgr.resolve(0x4e00));

		/* Largest size whose cell fits 6x10: the toolkit font's cell is size/2 x size */
		mgr.resizeFont(6, 10);
		assertEquals(10, mgr.getDefault().spec().getSize());
		assertEquals(10, ((FontSpec) mgr.resolve(0xe9).font()).getSize());
	}
}
